/*
 * Builds configured Box API connections for the crawler from BoxConnectorParams. When
 * serviceAccount is set, it asks the developer-edition provider for a JWT app-user connection. It
 * then restores that connection's token from the shared LRU cache or authenticates. If the
 * provider throws IOException, it falls back to an OAuth refresh-token connection; without
 * serviceAccount, the plain provider builds the connection instead. Proxy, retry count and
 * timeouts are applied last on every path, and getIntBasedAppUserId uses an admin connection to
 * resolve an app user filter to an enterprise user ID.
 */
package crawler.common.filesystem.facade;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxDeveloperEditionAPIConnection;
import com.box.sdk.BoxUser;
import com.box.sdk.DeveloperEditionEntityType;
import com.box.sdk.EncryptionAlgorithm;
import com.box.sdk.IAccessTokenCache;
import com.box.sdk.InMemoryLRUAccessTokenCache;
import com.box.sdk.JWTEncryptionPreferences;
import com.eclipsesource.json.JsonObject;
import com.google.common.annotations.VisibleForTesting;

import crawler.common.filesystem.params.BoxConnectorParams;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to interact with Box SDK
 */
public class BoxFacade {

  private static final Logger LOG = LoggerFactory.getLogger(BoxFacade.class);

  /**
   * Capacity of the LRU token cache built by the default constructor; beyond 512 keys the least
   * recently used entry is evicted.
   */
  public static final int MAX_CACHE_ENTRIES = 512;

  private final DeveloperEditionAPIConnectionProvider developerEditionAPIConnectionProvider;
  private final APIConnectionProvider apiConnectionProvider;
  /**
   * One cache serves every connection this facade creates; getAccessTokenCacheKey keys entries by
   * user agent, client ID and app user, so different apps and users do not collide.
   */
  private final IAccessTokenCache accessTokenCache;

  public BoxFacade() {
    // Default JWT provider: it reads the whole private key file into a string, so a missing or
    // unreadable file throws IOException, which newApiConnection catches to fall back to OAuth.
    this((params, cache) -> {
          String privateKey = new String(Files.readAllBytes(Paths.get(params.jwtPrivateKeyFile)));
          JWTEncryptionPreferences encryptionPref = new JWTEncryptionPreferences();
          encryptionPref.setPublicKeyID(params.jwtPublicKeyId);
          encryptionPref.setPrivateKey(privateKey);
          encryptionPref.setPrivateKeyPassword(params.jwtPrivateKeyPassword);
          encryptionPref.setEncryptionAlgorithm(EncryptionAlgorithm.RSA_SHA_256);

          return new BoxDeveloperEditionAPIConnection(
              params.jwtAppUserId, DeveloperEditionEntityType.USER, params.apiKey, params.secretKey, encryptionPref, cache);
        }
        , (params) -> new BoxAPIConnection(params.apiKey, params.secretKey, null, params.oAuthRefreshToken),
        new InMemoryLRUAccessTokenCache(MAX_CACHE_ENTRIES));
  }

  /**
   * Lets tests supply their own providers and cache in place of the key-file and network-backed
   * defaults.
   */
  @VisibleForTesting
  public BoxFacade(final DeveloperEditionAPIConnectionProvider developerEditionAPIConnectionProvider,
                   final APIConnectionProvider apiConnectionProvider, final IAccessTokenCache accessTokenCache) {
    this.developerEditionAPIConnectionProvider = developerEditionAPIConnectionProvider;
    this.apiConnectionProvider = apiConnectionProvider;
    this.accessTokenCache = accessTokenCache;
  }

  /**
   * Creates a new API Connection, consolidates/centralizes all the configuration
   *
   * @param params the BoxConnectorParam object does not require any special configurations
   * @return the configured connection
   */
  public BoxAPIConnection newApiConnection(BoxConnectorParams params) {
    BoxAPIConnection apiConnection;
    if (params.serviceAccount) {
      BoxDeveloperEditionAPIConnection conn;
      try {
        if (params.diagnosticMode) {
          LOG.info("getAppUserConnection using userId = {}", params.jwtAppUserId);
        }
        // The same cache handed to the provider is read by tryRestoreUsingAccessTokenCache below.
        conn = developerEditionAPIConnectionProvider.get(params, accessTokenCache);
        // The proxy is set before authentication so the token request goes through it; it is set
        // again below for whichever connection is returned, including the OAuth fallback.
        conn.setProxy(params.proxy);
        if (params.diagnosticMode) {
          LOG.info("Set proxy {} on connection prior to authentication attempt", params.proxy);
        }

        tryRestoreUsingAccessTokenCache(conn, accessTokenCache, params.jwtAppUserId);
        apiConnection = conn;
      } catch (IOException e) {
        LOG.error("Could not do JWT authentication using user id: {}, publickey: {}, privatekeyfile: {}",
            params.jwtAppUserId, params.jwtPublicKeyId, params.jwtPrivateKeyFile, e);
        // Fallback builds the same OAuth connection as the default non-service-account provider,
        // with a null access token and the refresh token from params.
        apiConnection = new BoxAPIConnection(params.apiKey, params.secretKey, null, params.oAuthRefreshToken);
      }
    } else {
      apiConnection = apiConnectionProvider.get(params);
    }
    apiConnection.setProxy(params.proxy);
    // A null maxRequestAttempts means 10 attempts; any set value is passed through unchanged.
    apiConnection.setMaxRequestAttempts(
        params.maxRequestAttempts != null ? params.maxRequestAttempts : 10);

    apiConnection.setReadTimeout(params.readTimeoutMs);
    apiConnection.setConnectTimeout(params.connectTimeoutMs);
    return apiConnection;
  }


  /**
   * Filters enterprise users by boxAppUserId on the admin connection and returns the ID of the
   * first result, or null when nothing matches; any further matches are ignored.
   */
  public String getIntBasedAppUserId(String boxAppUserId, BoxAPIConnection adminBoxApiConnection) {
    String appUserId = null;
    // check admin level access: get the int based "boxAppUserId"
    Iterator<BoxUser.Info> adminUserIter = BoxUser
        .getAllEnterpriseUsers(adminBoxApiConnection, boxAppUserId, "id", "login", "status", "space_used").iterator();
    if (adminUserIter.hasNext()) {
      BoxUser.Info adminBoxUserInfo = adminUserIter.next();
      appUserId = adminBoxUserInfo.getID();
    } else {
      LOG.error("Cannot seem to locate the enterprise admin appUserId using BoxUser.getAllEnterpriseUsers. "
          + "This shouldn't have happened and may cause error messages.");
    }
    return appUserId;
  }

  /**
   * Try restoring the access token from the cache.
   * If there is no cached token, do authentication.
   *
   * @param conn             Box API Connection
   * @param accessTokenCache Cache for the accessToken
   * @param entityID         Box app User Id
   */
  private void tryRestoreUsingAccessTokenCache(BoxDeveloperEditionAPIConnection conn, IAccessTokenCache accessTokenCache, String entityID) {
    // On a cache miss it authenticates over the network; on a hit it restores the access token,
    // last refresh time and expiry from the cached JSON without an authentication call.
    final String cachedTokenInfo = accessTokenCache.get(getAccessTokenCacheKey(conn, entityID));
    if (cachedTokenInfo == null) {
      LOG.info("Box authentication for entity {}", entityID);
      conn.authenticate();
    } else {
      JsonObject json = JsonObject.readFrom(cachedTokenInfo);

      conn.setAccessToken(json.get("accessToken").asString());
      conn.setLastRefresh(json.get("lastRefresh").asLong());
      conn.setExpires(json.get("expires").asLong());
    }
  }

  /**
   * The key joins user agent, client ID, the USER entity type and the entity ID, each after a
   * slash, so tokens for several apps and users can share one cache.
   */
  static String getAccessTokenCacheKey(BoxDeveloperEditionAPIConnection conn, String entityID) {
    return String.format("/%s/%s/%s/%s", conn.getUserAgent(), conn.getClientID(), DeveloperEditionEntityType.USER.toString(), entityID);
  }

  /**
   * The provider may throw IOException, which newApiConnection turns into the OAuth fallback.
   */
  @FunctionalInterface
  public interface DeveloperEditionAPIConnectionProvider {
    BoxDeveloperEditionAPIConnection get(BoxConnectorParams param, IAccessTokenCache accessTokenCache) throws IOException;
  }

  /**
   * Unlike the developer-edition provider, this one declares no checked exception, so its
   * connection is used as returned.
   */
  @FunctionalInterface
  public interface APIConnectionProvider {
    BoxAPIConnection get(BoxConnectorParams param);
  }
}
