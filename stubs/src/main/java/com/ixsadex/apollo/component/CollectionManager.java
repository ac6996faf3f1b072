// Stand-in for the crawler host's API (the host cannot be had here): only the members this project calls.
package com.ixsadex.apollo.component;

import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;

import java.util.List;

public interface CollectionManager {
  Collection createSystemCollection(Collection collection, Collection.CollectionType type, String owner,
                                    String description, List<String> features, boolean replace,
                                    Object solrParams) throws RESTError;
}
