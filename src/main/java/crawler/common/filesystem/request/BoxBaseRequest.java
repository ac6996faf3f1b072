/*
 * Collects query parameters and requested fields for a Box GET request and turns them into a query
 * string, while subclasses supply the URL template and identifier in build(). Each with-method
 * changes this instance and returns it cast to BUILDER, so calls chain only when a subclass passes
 * itself as BUILDER.
 */
package crawler.common.filesystem.request;

import com.box.sdk.BoxAPIRequest;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * This abstract class is responsible for building the API URL of a Box request.
 * Child classes should implement the {@link BoxBaseRequest#build()} method.
 *
 */
public abstract class BoxBaseRequest<BUILDER> {

    protected String                apiUrl;
    protected Map<String, String>   params = Maps.newHashMap();
    protected List<String>          fields = Lists.newArrayList();

    protected BoxBaseRequest(final String apiUrl) {
        this.apiUrl = apiUrl;
    }

    @SuppressWarnings("unchecked")
    public BUILDER withParam(final String key, final Object value) {
        // String.valueOf turns a null value into the text "null" rather than dropping the key.
        return withParam(key, String.valueOf(value));
    }

    @SuppressWarnings("unchecked")
    public BUILDER withParam(final String key, final String value) {
        params.put(key, value);
        return (BUILDER) this;
    }

    @SuppressWarnings("unchecked")
    public BUILDER withField(final String field) {
        fields.add(field);
        return (BUILDER) this;
    }

    @SuppressWarnings("unchecked")
    public BUILDER withFields(final String[] fields) {
        this.fields.addAll(Stream.of(fields).collect(Collectors.toList()));
        return (BUILDER) this;
    }

    protected String buildParameters() {
        StringBuilder paramsBuilder = new StringBuilder();
        // Writes the joined field list under "fields" on every call. With no fields the query
        // still carries "fields=", and any "fields" entry set through withParam is replaced.
        params.put("fields", String.join(",", fields));

        // The first entry gets "?" and the rest get "&". The order follows HashMap iteration, not
        // insertion.
        params.entrySet().forEach(entry -> {
            if (paramsBuilder.length() == 0) {
                paramsBuilder.append("?");
            } else {
                paramsBuilder.append("&");
            }
            paramsBuilder.append(entry.getKey()).append("=").append(entry.getValue());
        });
        return paramsBuilder.toString();
    }

    public abstract BoxAPIRequest build();

}
