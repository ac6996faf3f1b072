/*
 * Builds Box security filters for a subject and checks the Solr query text: an OR of owner_s and
 * acl_users_ss clauses on the login, plus acl_groups_ss clauses for the user's groups when group
 * trimming is on. Each test takes a cache under a random name, so entries from one case cannot
 * answer another. The first case also gets a cached filter back after the Box server is stopped;
 * the second checks query escaping of the login and the two settings that leave group clauses out.
 */
package com.ixsadex.connectors.anda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import crawler.host.CrawlerHost;
import standin.box.BoxStandInServer;
import testsupport.BoxTests;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.cache.Cache;
import javax.cache.Caching;
import javax.cache.configuration.MutableConfiguration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BoxSecurityFilterTest {

  @TempDir
  Path state;

  /**
   * A UUID name gives each call a fresh, empty cache from the shared cache manager; JCache's
   * createCache throws when the name already exists.
   */
  private static Cache<String, SecurityFilter> newCache() {
    return Caching.getCachingProvider().getCacheManager()
        .createCache(UUID.randomUUID().toString(), new MutableConfiguration<String, SecurityFilter>());
  }

  @Test
  void filterHoldsOwnerUserAndGroupClausesAndComesFromTheCacheNextTime() throws Exception {
    BoxStandInServer box = BoxTests.startBox();
    try (CrawlerHost host = new CrawlerHost(state)) {
      DataSource ds = BoxTests.dataSource("oauth-datasource.json", Map.of());
      host.addDataSource(ds);
      Cache<String, SecurityFilter> cache = newCache();
      BoxSecurityFilter securityFilter = new BoxSecurityFilter();

      String filter = securityFilter.buildSecurityFilter(ds, new Subject("bob@example.com"), cache).getFilter();
      assertTrue(filter.startsWith("{!lucene q.op=OR} owner_s:bob@example.com acl_users_ss:bob@example.com"), filter);
      assertTrue(filter.contains(" acl_groups_ss:\"engineering\"") && filter.contains(" acl_groups_ss:\"staff\""), filter);

      // with Box gone, only the cache can answer
      box.stop();
      assertEquals(filter, securityFilter.buildSecurityFilter(ds, new Subject("bob@example.com"), cache).getFilter());
    } finally {
      // Stopping again here also stops the server when an assertion before the first stop fails.
      box.stop();
    }
  }

  @Test
  void filterEscapesQueryCharactersAndLeavesGroupsOutWithoutGroupTrimming() throws Exception {
    // An anonymous HashMap is used because Map.of rejects null values; with
    // enable_security_trimming set to null the expected filter has no group clause.
    DataSource untrimmed = BoxTests.dataSource("oauth-datasource.json", new HashMap<>() {{
        put("enable_security_trimming", null);
      }});
    untrimmed.setId("box-untrimmed");
    String filter = new BoxSecurityFilter().buildSecurityFilter(untrimmed, new Subject("o'neil+x (a)@ex.com"), newCache()).getFilter();
    // Worked example: in o'neil+x (a)@ex.com the plus, the space and both parentheses each get a
    // backslash, while the apostrophe, @ and dots stay as they are, and the same escaped value
    // appears in both clauses.
    assertEquals("{!lucene q.op=OR} owner_s:o'neil\\+x\\ \\(a\\)@ex.com acl_users_ss:o'neil\\+x\\ \\(a\\)@ex.com", filter);

    DataSource noGroups = BoxTests.dataSource("oauth-datasource.json",
        Map.of("enable_security_trimming", Map.of("isSecurityGroupTrimming", false)));
    noGroups.setId("box-no-groups");
    assertFalse(new BoxSecurityFilter().buildSecurityFilter(noGroups, new Subject("bob@example.com"), newCache())
        .getFilter().contains("acl_groups_ss"));
  }
}
