/*
 * Builds and configures Box API connections and offers helpers that use them. newApiConnection
 * uses JWT app-user authentication when all four JWT values are given. It falls back to a key,
 * secret and refresh-token connection when any is missing or the private key file can't be read.
 * It then applies the proxy, an optional API URL override, retry attempts and timeouts. The other
 * methods build a proxy from three settings, fetch a file's metadata with a raw GET, and look up
 * an enterprise user's id.
 */
package crawler.common.filesystem.impl;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxAPIRequest;
import com.box.sdk.BoxDeveloperEditionAPIConnection;
import com.box.sdk.BoxJSONResponse;
import com.box.sdk.BoxUser;
import com.box.sdk.DeveloperEditionEntityType;
import com.box.sdk.EncryptionAlgorithm;
import com.box.sdk.IAccessTokenCache;
import com.box.sdk.InMemoryLRUAccessTokenCache;
import com.box.sdk.JWTEncryptionPreferences;
import com.eclipsesource.json.JsonObject;
import com.ixsadex.connectors.anda.type.BoxConfig;

import crawler.common.ComponentInitException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BoxFacade {
  public static final String METADATA_URL_TEMPLATE = "%sfiles/%s/metadata";
  private static final Logger LOG = LoggerFactory.getLogger(BoxFacade.class);
  /**
   * Capacity of the in-memory LRU access token cache created for each JWT connection.
   */
  private static final int MAX_CACHE_ENTRIES = 120;

  public BoxAPIConnection newApiConnection(String apiKey, String apiSecret, String refreshToken, String userId, String boxJwtPublicKeyId, String boxJwtPrivateKeyFile, String boxJwtPrivateKeyPassword, Integer boxMaxRequestAttempts, boolean diagnosticMode, Proxy proxy, Integer readTimeoutMs, Integer connectTimeoutMs) {
    BoxAPIConnection apiConnection;
    if (!StringUtils.isEmpty(userId) && !StringUtils.isEmpty(boxJwtPublicKeyId) && !StringUtils.isEmpty(boxJwtPrivateKeyFile) && !StringUtils.isEmpty(boxJwtPrivateKeyPassword)) {
      try {
        // The private key file is read whole as text; an IOException here leads to the
        // refresh-token connection in the catch block.
        String privateKey = new String(Files.readAllBytes(Paths.get(boxJwtPrivateKeyFile)));

        JWTEncryptionPreferences encryptionPref = new JWTEncryptionPreferences();
        encryptionPref.setPublicKeyID(boxJwtPublicKeyId);
        encryptionPref.setPrivateKey(privateKey);
        encryptionPref.setPrivateKeyPassword(boxJwtPrivateKeyPassword);
        encryptionPref.setEncryptionAlgorithm(EncryptionAlgorithm.RSA_SHA_256);

        InMemoryLRUAccessTokenCache cache = new InMemoryLRUAccessTokenCache(MAX_CACHE_ENTRIES);
        if (diagnosticMode) {
          LOG.info("getAppUserConnection using userId = {}", userId);
        }
        BoxDeveloperEditionAPIConnection conn = new BoxDeveloperEditionAPIConnection(userId, DeveloperEditionEntityType.USER, apiKey, apiSecret, encryptionPref, cache);
        conn.setProxy(proxy);
        setApiUrl(conn);
        if (diagnosticMode) {
          LOG.info("Set proxy {} on connection prior to authentication attempt", proxy);
        }
        // Before the connection is returned, its token is either restored from the cache or
        // obtained by authenticating.
        tryRestoreUsingAccessTokenCache(conn, cache, userId);
        apiConnection = conn;
      } catch (IOException e) {
        LOG.error("Could not do JWT authentication using user id: {}, publickey: {}, privatekeyfile: {}", userId, boxJwtPublicKeyId, boxJwtPrivateKeyFile, e);
        apiConnection = new BoxAPIConnection(apiKey, apiSecret, null, refreshToken);
      }

    } else {
      apiConnection = new BoxAPIConnection(apiKey, apiSecret, null, refreshToken);
    }
    // Proxy and URL are applied again here so the refresh-token connections, which skipped the JWT
    // block, get them too.
    apiConnection.setProxy(proxy);
    setApiUrl(apiConnection);

    // Retries default to 20 attempts and the timeouts to 240000 ms when no value is configured.
    apiConnection.setMaxRequestAttempts((boxMaxRequestAttempts != null) ? boxMaxRequestAttempts.intValue() : BoxConfig.MAX_REQUEST_ATTEMPTS_DEFAULT_VALUE);
    apiConnection.setReadTimeout((readTimeoutMs != null) ? readTimeoutMs.intValue() : BoxConfig.READ_TIMEOUT_MS_DEFAULT);
    apiConnection.setConnectTimeout((connectTimeoutMs != null) ? connectTimeoutMs.intValue() : BoxConfig.CONNECT_TIMEOUT_MS_DEFAULT);

    return apiConnection;
  }

  /**
   * Points the connection at another Box API server, such as a local stand-in, when the system
   * property box.api.url is set (e.g. "http://127.0.0.1:8765/").
   */
  private static void setApiUrl(BoxAPIConnection connection) {
    String apiUrl = System.getProperty("box.api.url");
    if (!StringUtils.isEmpty(apiUrl)) {
      connection.setBaseURL(apiUrl + "2.0/");
      connection.setTokenURL(apiUrl + "oauth2/token");
    }
  }

  /**
   * Sends a GET to the metadata URL for the item, built from the connection's base URL, and casts
   * the response to a JSON response.
   */
  public BoxJSONResponse getFileMetadata(BoxAPIConnection apiConnection, String itemId) throws IOException {
    URL url = new URL(String.format(METADATA_URL_TEMPLATE, apiConnection.getBaseURL(), itemId));
    BoxAPIRequest request = new BoxAPIRequest(apiConnection, url, "GET");

    return (BoxJSONResponse) request.send();
  }

  /**
   * All three settings null means no proxy; a partial set throws, naming the missing ones in
   * HashSet order. The type ignores case, so "HTTP", "proxyhost", 8080 gives an HTTP proxy, and
   * both "sock" and "socks" give SOCKS.
   */
  public static Proxy getProxy(String proxyType, String proxyHost, Integer proxyPort) throws ComponentInitException {
    Set<String> missing = new HashSet<>();

    if (proxyType == null && proxyHost == null && proxyPort == null) {
      return Proxy.NO_PROXY;
    } else {
      if (proxyType == null) {
        missing.add("type");
      }

      if (proxyHost == null) {
        missing.add("host");
      }

      if (proxyPort == null) {
        missing.add("port");
      }

      if (missing.isEmpty()) {
        Proxy.Type proxyTypeObj;
        switch (proxyType.toLowerCase()) {
          case "http":
            proxyTypeObj = Proxy.Type.HTTP;
            break;
          case "sock":
          case "socks":
            proxyTypeObj = Proxy.Type.SOCKS;
            break;
          default:
            throw new ComponentInitException("Proxy type '" + proxyType + "' does not exist");
        }

        return new Proxy(proxyTypeObj, new InetSocketAddress(proxyHost, proxyPort.intValue()));
      } else {
        throw new ComponentInitException("Box proxy must have 3 arguments host, port and type. You did not specify " + StringUtils.join(missing, ", "));
      }
    }


  }

  /**
   * Searches enterprise users through the admin connection using boxAppUserId as the filter term
   * and returns the first match's id, or null when nothing matches.
   */
  public String getIntBasedAppUserId(String boxAppUserId, BoxAPIConnection adminBoxApiConnection) {
    Iterator<BoxUser.Info> adminUserIter = BoxUser.getAllEnterpriseUsers(adminBoxApiConnection, boxAppUserId,
        "id",
        "login",
        "status",
        "space_used").iterator();

    if (adminUserIter.hasNext()) {
      return adminUserIter.next().getID();
    } else {
      LOG.error("Cannot seem to locate the enterprise admin appUserId using BoxUser.getAllEnterpriseUsers. This shouldn't have happened and may cause error messages.");

      return null;
    }
  }

  // Reuses a cached access token for the user if present, otherwise authenticates.
  private void tryRestoreUsingAccessTokenCache(BoxDeveloperEditionAPIConnection conn,IAccessTokenCache accessTokenCache, String entityID) {
    // The cache key combines user agent, client id, entity type and user id, so entries for
    // different apps or users don't collide.
    String cachedTokenInfo = accessTokenCache.get(getAccessTokenCacheKey(conn,entityID));
    if(cachedTokenInfo == null) {
      conn.authenticate();
    } else {
      // A cached entry is JSON holding accessToken, lastRefresh and expires, and these are copied
      // onto the connection instead of calling authenticate.
      JsonObject json = JsonObject.readFrom(cachedTokenInfo);
      conn.setAccessToken(json.get("accessToken").asString());
      conn.setLastRefresh(json.get("lastRefresh").asLong());
      conn.setExpires(json.get("expires").asLong());
    }
  }

  private String getAccessTokenCacheKey(BoxDeveloperEditionAPIConnection conn, String entityID) {
    return String.format("/%s/%s/%s/%s", conn.getUserAgent(), conn.getClientID(), DeveloperEditionEntityType.USER.toString(), entityID);
  }

}
