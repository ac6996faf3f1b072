/*
 * Builds a Lucene filter query that limits search results to documents a user owns or is listed
 * on, adding one clause per Box group the user belongs to, and caches the result per user and
 * datasource. Group lookup goes through one Box API connection per datasource, kept in a shared
 * holder and created under a class-wide lock when it is absent. The connection is set up from the
 * datasource's crawl config, either as a JWT service account or with an OAuth refresh token that
 * is persisted again whenever the SDK rotates it. Groups come from finding the enterprise user
 * whose login equals the principal and reading that user's memberships.
 */
package com.ixsadex.connectors.anda;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxAPIConnectionListener;
import com.box.sdk.BoxAPIException;
import com.box.sdk.BoxGroupMembership;
import com.box.sdk.BoxUser;
import com.google.common.base.Stopwatch;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.anda.config.BoxSecurityTrimmingProperties;
import com.ixsadex.connectors.anda.type.BoxAndaType;
import com.ixsadex.connectors.anda.type.BoxConfig;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.filesystem.impl.BoxApiConnectionHolder;
import crawler.common.filesystem.impl.BoxFacade;

import java.io.IOException;
import java.net.Proxy;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.cache.Cache;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BoxSecurityFilter implements AndaSecurityFilter {
  
  static final Logger LOG = LoggerFactory.getLogger(BoxSecurityFilter.class);
  private static final String FS_PREFIX = "fs";

  @Override
  public SecurityFilter buildSecurityFilter(DataSource datasource, Subject subject, Cache<String, SecurityFilter> securityCache) throws Exception {

    String user = subject.getPrincipal();
    // Key joins principal and datasource id, e.g. "jdoe" and "box1" give "jdoe_box1", so the same
    // user gets separate filters per datasource.
    final String cacheKey = user + "_" + datasource.getId();
    SecurityFilter cachedFilter = securityCache.get(cacheKey);

    if (cachedFilter == null) {
      StringBuilder filter = new StringBuilder();
      // With q.op=OR the clauses are alternatives, so a document matching any one of owner, user
      // ACL or group ACL passes.
      filter.append("{!lucene q.op=OR} ");
      filter.append("owner_s").append(":").append(escapeQueryChars(user));
      filter.append(" ");
      filter.append("acl_users_ss").append(":").append(escapeQueryChars(user));

      // Trimming counts as enabled whenever the key is present, whatever its value holds.
      final Boolean securityTrimmingEnabled = datasource.getProperties().get("enable_security_trimming") != null;
      Boolean groupSecurityTrimming = Boolean.parseBoolean(BoxSecurityTrimmingProperties.GROUP_SECURITY_TRIMMING_DEFAULT);
      if (securityTrimmingEnabled) {
        // The option map's isSecurityGroupTrimming value, when present and non-null, must be a
        // Boolean or the cast throws; when absent it falls back to true, since this branch only
        // runs with trimming enabled.
        Map<String, Object> securityTrimmingOptions = (Map<String, Object>) datasource.getProperty("enable_security_trimming");
        // Group Trimming
        groupSecurityTrimming = securityTrimmingOptions.containsKey("isSecurityGroupTrimming") &&
                securityTrimmingOptions.get("isSecurityGroupTrimming") != null ?
                (boolean) securityTrimmingOptions.get("isSecurityGroupTrimming") : securityTrimmingEnabled;
      }

      // Without group trimming no Box call is made and the filter keeps only the owner and user
      // ACL clauses.
      Set<String> groups = securityTrimmingEnabled && groupSecurityTrimming ?
              getGroupsForUser(user, datasource) : Collections.EMPTY_SET;

      for (final String group : groups) {
        // Group names are escaped and quoted, so a name such as Sales Team becomes
        // acl_groups_ss:"Sales\ Team" and an embedded quote cannot close the phrase early.
        filter.append(" ").append("acl_groups_ss").append(":\"").append(escapeQueryChars(group)).append("\"");
      }

      LOG.info("Security filter for user: " + user + " = " + filter.toString());
      SecurityFilter securityFilter = new SecurityFilter(filter.toString());
      securityCache.put(cacheKey, securityFilter);
      return securityFilter;
    } else {
      LOG.debug("Found cached security filter for user: {} = {}", user, cachedFilter.toString());
      return cachedFilter;
    }
  }

  // Backslash-escapes characters that have a special meaning in Lucene query syntax
  private static String escapeQueryChars(String value) {
    // A null value returns null, which StringBuilder.append writes as the text "null".
    if (value == null) {
      return null;
    }
    StringBuilder escaped = new StringBuilder();
    for (char c : value.toCharArray()) {
      // Whitespace is escaped as well, so "a b" becomes "a\ b" and stays one term.
      if ("\\+-!():^[]\"{}~*?|&;/".indexOf(c) >= 0 || Character.isWhitespace(c)) {
        escaped.append('\\');
      }
      escaped.append(c);
    }
    return escaped.toString();
  }

  /**
   * Throws ComponentInitException when the crawl config or refresh token cannot be read or the
   * token cannot be refreshed; Box SDK errors during the user and membership lookups propagate
   * unchecked.
   */
  protected Set<String> getGroupsForUser(String user, DataSource datasource) throws ComponentInitException {
    Stopwatch stopwatch = Stopwatch.createStarted();
    Set<String> groups = new HashSet<>();

    BoxAPIConnection api;
    // let's make sure only one filter is initting a connection.
    synchronized(BoxApiConnectionHolder.class) {

      api = BoxApiConnectionHolder.getBoxApiConnection(datasource.getId());
      if (api == null) {

        CrawlConfig crawlConfig;
        try {
          crawlConfig = AndaUtils.initConfig(datasource, new BoxAndaType());

        } catch (CrawlConfigException e) {
          throw new ComponentInitException("Failed to read the OAuth refresh-token from the container", e);
        }

        // Connection settings are read from the "fs" map of the view scoped to the fetcher config
        // key.
        CrawlConfig.View config = crawlConfig.new View(crawlConfig.getFetcherConfigKey());

        Map<String, Object> props = config.getMap(FS_PREFIX);
        String boxApiKey = (String) props.get("apiKey");
        String boxApiSecret = (String) props.get("apiSecret");
        String boxOAuthRefreshTokenFile = (String) props.get("refreshTokenFile");
        String boxJwtAppUserId = (String) props.get("appUserId");
        String boxJwtPublicKeyId = (String) props.get("publicKeyId");
        String boxJwtPrivateKeyFile = (String) props.get("privateKeyFile");
        String boxJwtPrivateKeyPassword = (String) props.get("privateKeyPassword");
        // Numeric settings fall back to BoxConfig defaults only when the key is absent; a present
        // value must be an Integer.
        int boxNumberOfRetries = props.containsKey("max_request_attempts") ? (int) props.get("max_request_attempts") : BoxConfig.MAX_REQUEST_ATTEMPTS_DEFAULT_VALUE;

        int boxApiTimeout = props.containsKey("readTimeoutMs") ? (int) props.get("readTimeoutMs") : BoxConfig.READ_TIMEOUT_MS_DEFAULT;
        int boxApiConnectTimeout = props.containsKey("connectTimeoutMs") ? (int) props.get("connectTimeoutMs") : BoxConfig.CONNECT_TIMEOUT_MS_DEFAULT;
        boolean diagnosticMode = config.getGlobalBoolean("diagnosticMode");

        BoxFacade boxFacade = new BoxFacade();

        @SuppressWarnings("unchecked")
        String proxyType = props.containsKey("proxyType") && !StringUtils.isEmpty(StringUtils.trim((String) props.get("proxyType"))) ?
                StringUtils.trim((String) props.get("proxyType")) : null;
        @SuppressWarnings("unchecked")
        String proxyHost = props.containsKey("proxyHost") && !StringUtils.isEmpty(StringUtils.trim((String) props.get("proxyHost"))) ?
                StringUtils.trim((String) props.get("proxyHost")) : null;
        Integer proxyPort = (Integer) props.get("proxyPort");

        Proxy boxProxy = BoxFacade.getProxy(proxyType, proxyHost, proxyPort);

        // All four JWT values must be non-empty for service-account mode; if any is missing the
        // OAuth refresh-token path is used.
        final boolean isServiceAccount = !(StringUtils.isEmpty(boxJwtAppUserId)
                || StringUtils.isEmpty(boxJwtPublicKeyId)
                || StringUtils.isEmpty(boxJwtPrivateKeyFile)
                || StringUtils.isEmpty(boxJwtPrivateKeyPassword));

        String boxOAuthRefreshToken;
        try {
          // For OAuth the token file in the config container wins when it exists; otherwise the
          // inline refreshToken property is used, which may be null.
          if (!isServiceAccount
                  && config.getContainer() != null
                  && config.getContainer().resourceExists(boxOAuthRefreshTokenFile)) {
            byte[] b = config.getContainer().readResource(boxOAuthRefreshTokenFile);
            boxOAuthRefreshToken = new String(b, "UTF-8");
          } else {
            boxOAuthRefreshToken = (String) props.get("refreshToken");
          }
        } catch (IOException e) {
          throw new ComponentInitException("Failed to read the OAuth refresh-token from the container", e);
        }

        api = boxFacade.newApiConnection(boxApiKey, boxApiSecret,
                boxOAuthRefreshToken, boxJwtAppUserId,
                boxJwtPublicKeyId, boxJwtPrivateKeyFile,
                boxJwtPrivateKeyPassword, boxNumberOfRetries,
                diagnosticMode, boxProxy, boxApiTimeout, boxApiConnectTimeout);


        if (!isServiceAccount) {
          // Only OAuth connections get this listener, so each rotated refresh token is written
          // back to the same token file for the next connection.
          api.addListener(new BoxAPIConnectionListener() {
            @Override
            public void onRefresh(BoxAPIConnection api) {
              String newRefreshToken = api.getRefreshToken();
              try {
                // With no container there is nowhere to keep the token.
                if (config.getContainer() != null) {
                  config.getContainer().createResource(boxOAuthRefreshTokenFile, newRefreshToken.getBytes("UTF-8"), true);
                }
              } catch (IOException e) {
                LOG.error("Error refreshing the api connection {}", e);
              }
            }

            @Override
            public void onError(BoxAPIConnection connection, BoxAPIException e) {
              LOG.error("Error refreshing the api connection {}", e);
            }
          });
          // Manually check for a required refresh up front
          if (api.needsRefresh()) {
            try {
              api.refresh();
            } catch (BoxAPIException e) {
              throw new ComponentInitException("Cannot refresh token. Is the refresh token valid?", e);
            }
          }
        }
        // Later calls for this datasource reuse the stored connection and skip all config reading,
        // so config changes do not reach an existing connection.
        BoxApiConnectionHolder.addBoxApiConnection(datasource.getId(), api);
      }
    }

    // The principal is passed as the search term and only id and login are requested; the loop
    // then keeps just the user whose login equals the principal exactly.
    Iterator<BoxUser.Info> iterator = BoxUser.getAllEnterpriseUsers(api, user, "id", "login").iterator();
    while (iterator.hasNext()) {
      BoxUser.Info userInfo = iterator.next();

      if (user.equals(userInfo.getLogin())) {
        BoxUser boxUser = new BoxUser(api, userInfo.getID());
        Iterable<BoxGroupMembership.Info> userMemberships = boxUser.getMemberships();
        for (BoxGroupMembership.Info groupMembership : userMemberships) {
          // Group names, not ids, are collected to match acl_groups_ss; the HashSet drops
          // duplicates.
          groups.add(groupMembership.getGroup().getName());
        }
        // Stops after the first exact match; with no match the set stays empty and only owner and
        // user clauses apply.
        break;
      }
    }

    // The elapsed time includes waiting for the lock and any connection setup, not only the Box
    // calls.
    LOG.info("Getting group memberships for user {} found {} groups and took {} ms", user, groups.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));

    return groups;
  }

  @Override
  public String getTypeName() {
    return "box";
  }
}
