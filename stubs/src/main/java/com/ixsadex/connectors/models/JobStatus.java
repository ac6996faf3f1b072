// Stand-in for the crawler host's API (the host cannot be had here): only the members this project calls.
package com.ixsadex.connectors.models;

public class JobStatus {
  /** The state a crawl ends in, as the host reports it to the fetcher's shutdown. */
  public enum State {
    RUNNING, FINISHED, STOPPED, ABORTED
  }
}
