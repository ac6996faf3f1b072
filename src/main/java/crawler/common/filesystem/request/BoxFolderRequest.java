/*
 * Builds a GET request for one Box folder's info from the SDK folder-info template, the base API
 * URL, the query string and the folder id. Instances come from builder() or a subclass, since the
 * constructor is protected.
 */
package crawler.common.filesystem.request;

import com.box.sdk.BoxAPIRequest;
import com.box.sdk.BoxFolder;
import com.box.sdk.http.HttpMethod;

import java.net.URL;

/**
 * This class is responsible for building the API URL of a Box folder.
 *
 */
public class BoxFolderRequest extends BoxBaseRequest<BoxFolderRequest> {

    private String folderId;

    protected BoxFolderRequest(final String apiUrl) {
        super(apiUrl);
    }

    public BoxFolderRequest withFolderId(final String folderId) {
        this.folderId = folderId;
        return this;
    }

    @Override
    public BoxAPIRequest build() {
        String parameters = buildParameters();
        // folderId is passed as it stands, so withFolderId has to be called before build.
        URL url = BoxFolder.FOLDER_INFO_URL_TEMPLATE.buildWithQuery(apiUrl, parameters, this.folderId);
        return new BoxAPIRequest(url, HttpMethod.GET);
    }

    public static BoxFolderRequest builder(final String apiUrl) {
        return new BoxFolderRequest(apiUrl);
    }


}
