package com.box.sdk;

import java.net.URL;

/**
 * Represents a file on Box.
 *
 * Its getInfo method fetches the file's info through a BoxConnectorApiRequest and ignores the requested fields.
 */
public class BoxConnectorFile extends BoxFile {
    public BoxConnectorFile(BoxAPIConnection api, String id) {
        super(api, id);
    }

    /**
     * Any fields passed in are ignored, so the full default info is always returned.
     */
    @Override
    public BoxFile.Info getInfo(String... fields) {
        URL url = FILE_URL_TEMPLATE.build(this.getAPI().getBaseURL(), this.getID());
        // Uses the connector request so the lookup retries with the jittered backoff.
        BoxConnectorApiRequest request = new BoxConnectorApiRequest(this.getAPI(), url, "GET");
        BoxJSONResponse response = (BoxJSONResponse)request.send();
        return new Info(response.getJSON());
    }
}
