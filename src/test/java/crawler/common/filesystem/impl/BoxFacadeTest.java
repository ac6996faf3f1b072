/*
 * Tests BoxFacade.getProxy. With no settings it gives Proxy.NO_PROXY, and with type, host and port
 * it gives a proxy of that type. A partial setting or an unknown type throws
 * ComponentInitException with a message that names the problem.
 */
package crawler.common.filesystem.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import crawler.common.ComponentInitException;

import java.net.InetSocketAddress;
import java.net.Proxy;

import org.junit.jupiter.api.Test;

class BoxFacadeTest {

  @Test
  void proxyNeedsAllThreeSettingsAndAKnownType() throws Exception {
    assertEquals(Proxy.NO_PROXY, BoxFacade.getProxy(null, null, null));

    // "HTTP" gives an HTTP proxy whose address keeps the given port.
    Proxy http = BoxFacade.getProxy("HTTP", "proxy.local", 3128);
    assertEquals(Proxy.Type.HTTP, http.type());
    assertEquals(3128, ((InetSocketAddress) http.address()).getPort());
    // Both "sock" and "socks" map to a SOCKS proxy.
    assertEquals(Proxy.Type.SOCKS, BoxFacade.getProxy("sock", "proxy.local", 1080).type());
    assertEquals(Proxy.Type.SOCKS, BoxFacade.getProxy("socks", "proxy.local", 1080).type());

    // A type without a host or port throws, and the message names both host and port.
    ComponentInitException partial = assertThrows(ComponentInitException.class, () -> BoxFacade.getProxy("http", null, null));
    assertTrue(partial.getMessage().contains("host") && partial.getMessage().contains("port"), partial.getMessage());
    // An unknown type throws, and the message quotes the type as given.
    ComponentInitException unknown = assertThrows(ComponentInitException.class, () -> BoxFacade.getProxy("ftp", "proxy.local", 21));
    assertTrue(unknown.getMessage().contains("'ftp' does not exist"), unknown.getMessage());
  }
}
