/*
 * Starts the local Box server, opens an API connection through BoxFacade with sample client
 * credentials and a refresh token, and checks that BoxConnectorFile.getInfo returns the whole file
 * record, with description, tags, owner and parent filled, even though only the name field is
 * asked for.
 */
package com.box.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import crawler.common.filesystem.impl.BoxFacade;
import standin.box.BoxStandInServer;
import testsupport.BoxTests;

import java.net.Proxy;
import java.util.List;

import org.junit.jupiter.api.Test;

class BoxConnectorFileTest {

  @Test
  void getInfoReturnsTheFullFileInfo() throws Exception {
    BoxStandInServer box = BoxTests.startBox();
    try {
      BoxAPIConnection api = new BoxFacade().newApiConnection("sample-client-id", "sample-client-secret",
          "sample-refresh-token-alice", null, null, null, null, 3, false, Proxy.NO_PROXY, null, null);
      BoxFile.Info info = new BoxConnectorFile(api, "2003").getInfo("name");
      assertEquals("requirements.txt", info.getName());
      assertEquals("Signed customer requirements", info.getDescription());
      assertEquals(List.of("spec"), info.getTags());
      assertEquals("alice@example.com", info.getOwnedBy().getLogin());
      assertEquals("Specs", info.getParent().getName());
    } finally {
      box.stop();
    }
  }
}
