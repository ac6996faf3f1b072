package crawler.common.filesystem.request;

import com.box.sdk.BoxAPIRequest;
import com.box.sdk.BoxFolder;
import com.box.sdk.http.HttpMethod;

import java.net.URL;

/**
 * This class is responsible for building the API URL of a Box folder items collection.
 * This URL is used to list all the items of a folder.
 *
 */
public class BoxFolderItemsRequest extends BoxBaseRequest<BoxFolderItemsRequest> {

    private String folderId;

    private BoxFolderItemsRequest(final String apiUrl) {
        super(apiUrl);
    }

    public BoxFolderItemsRequest withFolderId(final String folderId) {
        this.folderId = folderId;
        return this;
    }

    @Override
    public BoxAPIRequest build() {
        String parameters = buildParameters();
        // GET_ITEMS_URL lists the children of a folder, while BoxFolderRequest asks for the folder
        // itself.
        URL url = BoxFolder.GET_ITEMS_URL.buildWithQuery(apiUrl, parameters, this.folderId);
        return new BoxAPIRequest(url, HttpMethod.GET);
    }

    public static BoxFolderItemsRequest builder(final String apiUrl) {
        return new BoxFolderItemsRequest(apiUrl);
    }


}
