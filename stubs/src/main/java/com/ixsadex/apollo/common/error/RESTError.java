// Stand-in for the crawler host's API (the host cannot be had here): only the members this project calls.
package com.ixsadex.apollo.common.error;

public class RESTError extends Exception {
  public RESTError(String message, Throwable cause) {
    super(message, cause);
  }
}
