// Stand-in for the crawler host's API (the host cannot be had here): only the members this project calls.
package com.ixsadex.connectors.anda;

import java.util.Set;

/** The users and groups allowed to see an item. */
public class PermissionsSet {
  private final Set<String> permittedUsers;
  private final Set<String> permittedGroups;

  public PermissionsSet(Set<String> permittedUsers, Set<String> permittedGroups) {
    this.permittedUsers = permittedUsers;
    this.permittedGroups = permittedGroups;
  }

  public Set<String> getPermittedUsers() {
    return permittedUsers;
  }

  public Set<String> getPermittedGroups() {
    return permittedGroups;
  }
}
