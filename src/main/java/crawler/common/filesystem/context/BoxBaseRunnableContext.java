/*
 * Holds the fields shared by the request and response contexts: a connection supplier, a barrier,
 * params, a working-flag supplier and an API calls counter. Subclass builders extend its
 * self-typed Builder, and subclass constructors pass that builder to the protected constructor.
 */
package crawler.common.filesystem.context;

import com.box.sdk.BoxAPIConnection;

import crawler.common.filesystem.helper.BoxApiCallsCounter;
import crawler.common.filesystem.params.BoxConnectorParams;

import java.util.concurrent.CyclicBarrier;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Box base runnable context is a transfer object that holds base info required by runnable.
 */
public class BoxBaseRunnableContext {
    /**
     * This is a Supplier rather than a connection, so each get call yields whichever connection
     * the supplier returns at that moment.
     */
    public final Supplier<BoxAPIConnection> boxAPIConnection;
    public final CyclicBarrier barrier;
    public final BoxConnectorParams params;
    /**
     * The flag is read through a BooleanSupplier, so its value reflects the state at each call
     * rather than at build time.
     */
    public final BooleanSupplier isWorking;
    public final BoxApiCallsCounter apiCallsCounter;

    protected BoxBaseRunnableContext(Builder builder) {
        this.boxAPIConnection = builder.boxAPIConnection;
        this.barrier = builder.barrier;
        this.params = builder.params;
        this.isWorking = builder.isWorking;
        this.apiCallsCounter = builder.apiCallsCounter;
    }

    public static class Builder<BUILDER> {
        private Supplier<BoxAPIConnection> boxAPIConnection;
        private BoxConnectorParams params;
        /**
         * The barrier has no default, so leaving it unset leaves the field null.
         */
        private CyclicBarrier barrier;
        private BooleanSupplier isWorking;
        private BoxApiCallsCounter apiCallsCounter;

        public BUILDER withBoxAPIConnection(Supplier<BoxAPIConnection> boxAPIConnection) {
            this.boxAPIConnection = boxAPIConnection;
            return (BUILDER) this;
        }

        public BUILDER withParams(BoxConnectorParams params) {
            this.params = params;
            return (BUILDER) this;
        }

        public BUILDER withBarrier(CyclicBarrier barrier) {
            this.barrier = barrier;
            return (BUILDER) this;
        }

        public BUILDER withWorkingFunction(BooleanSupplier isWorking) {
            this.isWorking = isWorking;
            return (BUILDER) this;
        }

        public BUILDER withApiCallsCounter(BoxApiCallsCounter apiCallsCounter) {
            this.apiCallsCounter = apiCallsCounter;
            return (BUILDER) this;
        }
    }
}
