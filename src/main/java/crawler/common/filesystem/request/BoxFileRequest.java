/*
 * Builds a GET request for one Box file's info by filling the SDK file URL template with the base
 * API URL, the query string from buildParameters and the file id set through withFileId.
 */
package crawler.common.filesystem.request;

import com.box.sdk.BoxAPIRequest;
import com.box.sdk.BoxFile;
import com.box.sdk.http.HttpMethod;

import java.net.URL;

/**
 * This class is responsible for building the API URL of a Box file.
 *
 */
public class BoxFileRequest extends BoxBaseRequest<BoxFileRequest> {

    private String fileId;

    private BoxFileRequest(final String apiUrl) {
        super(apiUrl);
    }

    public BoxFileRequest withFileId(final String fileId) {
        this.fileId = fileId;
        return this;
    }

    @Override
    public BoxAPIRequest build() {
        String parameters = buildParameters();
        // fileId goes into the template as it stands, so withFileId has to be called before build.
        URL url = BoxFile.FILE_URL_TEMPLATE.buildWithQuery(apiUrl, parameters, this.fileId);
        return new BoxAPIRequest(url, HttpMethod.GET);
    }

    public static BoxFileRequest builder(final String apiUrl) {
        return new BoxFileRequest(apiUrl);
    }


}
