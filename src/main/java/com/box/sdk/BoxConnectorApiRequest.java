/*
 * Builds Box API requests that retry through a BoxConnectorBackoffCounter, given a fresh Time on
 * each new request.
 */
package com.box.sdk;

import java.net.URL;

public class BoxConnectorApiRequest  extends BoxAPIRequest {

    public BoxConnectorApiRequest(final BoxAPIConnection api, final URL url, final String method) {
        super(api, url, method);
        this.setBackoffCounter(new BoxConnectorBackoffCounter(new Time()));
    }
}
