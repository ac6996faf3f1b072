/*
 * Checks BoxAndaType as the host sees it: the schema lists every fs property under the f.fs.
 * prefix with a title and a description, carries the expected defaults and the required
 * startLinks, and the type names BoxFS and BoxFSFetcher as its classes. The second case checks
 * which inputs count as Box addresses and how a suggested datasource turns the input into its
 * single start link.
 */
package com.ixsadex.connectors.anda.type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.connectors.models.DataSource;

import crawler.common.filesystem.impl.BoxFS;
import crawler.common.filesystem.impl.BoxFSFetcher;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class BoxAndaTypeTest {

  @Test
  void schemaDescribesEveryBoxPropertyUnderItsFsName() {
    BoxAndaType type = new BoxAndaType();
    ObjectType schema = type.getSchema();
    assertEquals(BoxConfig.TYPE, schema.getType());
    ObjectType properties = schema.getProperties().get("properties");

    // Looping over getFSProperties ties the schema to that list, so a property in the list without
    // a schema entry fails here with its name as the message.
    for (String name : type.getFSProperties()) {
      ObjectType property = properties.getProperties().get("f.fs." + name);
      // user_excludes and the other Box keys each have a schema property with a title and description
      assertTrue(property != null && !property.getTitle().isEmpty() && !property.getDescription().isEmpty(), name);
    }
    // Defaults are compared as strings, the numeric ones included; 2147483647 is
    // Integer.MAX_VALUE.
    assertEquals("refresh_token.txt", properties.getProperties().get("f.fs.refreshTokenFile").getDefaultValue());
    assertEquals("20", properties.getProperties().get("f.fs.max_request_attempts").getDefaultValue());
    assertEquals("2147483647", properties.getProperties().get("f.fs.nestedFolderDepth").getDefaultValue());
    // batch_incremental_crawling has no f.fs. prefix, so it sits at the top level of the
    // properties object.
    assertEquals("true", properties.getProperties().get("batch_incremental_crawling").getDefaultValue());

    ObjectType startLinks = properties.getProperties().get("startLinks");
    assertEquals(BoxConfig.START_LINKS_DESCRIPTION, startLinks.getDescription());
    assertTrue(properties.getRequired().contains("startLinks"));

    assertEquals(BoxFS.class, type.getFSClass());
    assertEquals(BoxFSFetcher.class, type.getFetcherClass());
    // Arrays.asList compares element by element, so the two lists must match in order as well as
    // in content.
    assertEquals(Arrays.asList(type.getFetcherProperties()), Arrays.asList(type.getLimitDocumentsProps()));
  }

  @Test
  void suggestsADatasourceOnlyForBoxAddresses() {
    BoxAndaType type = new BoxAndaType();
    assertTrue(type.canHandleInput("https://app.box.com/folder/100"));
    assertTrue(type.canHandleInput("app.box.com/folder/100"));
    assertFalse(type.canHandleInput("https://www.dropbox.com/home"));
    assertFalse(type.canHandleInput("not a link"));

    DataSource bare = type.suggestDSConfig("app.box.com/folder/100", "box");
    assertEquals(List.of("https://app.box.com/folder/100"), bare.getProperty("startLinks"));
    DataSource full = type.suggestDSConfig("http://app.box.com/file/7", "box");
    assertEquals(List.of("http://app.box.com/file/7"), full.getProperty("startLinks"));
  }
}
