// Stand-in for the crawler host's API (the host cannot be had here): only the members this project calls.
package com.ixsadex.apollo.security;

/** The user a search runs for. */
public class Subject {
  private final String principal;

  public Subject(String principal) {
    this.principal = principal;
  }

  public String getPrincipal() {
    return principal;
  }
}
