package crawler.common.filesystem.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import crawler.common.config.CrawlConfigException;
import crawler.common.filesystem.BoxRecrawlSignature;
import crawler.common.filesystem.BoxRecrawlType;
import example.BoxExample;
import standin.box.BoxStandInServer;
import testsupport.BoxTests;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BoxFSTest {

  /** OK, or the field that validation names. */
  private static String validate(String file, Map<String, Object> changes) throws Exception {
    CrawlConfigException invalid = BoxExample.validate(BoxTests.dataSource(file, changes));
    // A null exception means the datasource passed validation.
    return invalid == null ? "OK" : invalid.getField();
  }

  @Test
  void validateConfigPassesGoodConfigsAndNamesTheFailingField() throws Exception {
    BoxStandInServer box = BoxTests.startBox();
    try {
      assertEquals("OK", validate("oauth-datasource.json", Map.of()));
      assertEquals("OK", validate("jwt-datasource.json", Map.of()));
      // "OPEN" is accepted here, while "everyone" is rejected below and reported under the name
      // without the f.fs. prefix.
      assertEquals("OK", validate("oauth-datasource.json", Map.of("f.fs.generatedSharedLinksAccess", "OPEN")));
      // The whole list fails on startLinks when one entry is not a link, even with a valid folder
      // URL beside it.
      assertEquals("startLinks", validate("oauth-datasource.json", Map.of("startLinks", List.of("0", "https://app.box.com/folder/100"))));
      assertEquals("startLinks", validate("oauth-datasource.json", Map.of("startLinks", List.of("not a link"))));
      // A HashMap is used because Map.of rejects null values, and a null value is how dataSource
      // removes a property.
      Map<String, Object> noCredentials = new HashMap<>();
      noCredentials.put("f.fs.refreshTokenFile", null);
      // Without the refresh token file, the OAuth datasource is expected to fail on
      // numDistributedDatasources, not on a credential field.
      assertEquals("numDistributedDatasources", validate("oauth-datasource.json", noCredentials));
      Map<String, Object> halfJwt = new HashMap<>();
      // Removing the key file and password from the JWT datasource is expected to fail on the same
      // field.
      halfJwt.put("f.fs.privateKeyFile", null);
      halfJwt.put("f.fs.privateKeyPassword", null);
      assertEquals("numDistributedDatasources", validate("jwt-datasource.json", halfJwt));
      Map<String, Object> noIndex = new HashMap<>();
      noIndex.put("f.fs.distributedCrawlDatasourceIndex", null);
      assertEquals("distributedCrawlDatasourceIndex", validate("jwt-datasource.json", noIndex));
      assertEquals("generatedSharedLinksAccess", validate("oauth-datasource.json", Map.of("f.fs.generatedSharedLinksAccess", "everyone")));
    } finally {
      box.stop();
    }
  }

  @Test
  void boxPathsAndUrlsGiveTheirItemIds() {
    assertEquals("123", BoxFS.getFolderIdFromBoxPath("https://app.box.com/folder/123"));
    assertEquals("123", BoxFS.getFolderIdFromBoxPath("/files/0/folder/123"));
    assertEquals("0", BoxFS.getFolderIdFromBoxPath("/0"));
    // With the id between /files and /folder missing, no folder id is found.
    assertNull(BoxFS.getFolderIdFromBoxPath("/files/folder/123"));
    assertEquals("456", BoxFS.getFileIdFromBoxPath("https://app.box.com/file/456"));
    assertEquals("456", BoxFS.getFileIdFromBoxPath("/files/0/folder/123/file/456"));
    assertNull(BoxFS.getFileIdFromBoxPath("/files/0/folder/123"));

    // In the "42;123" form, the item id follows the ';' and the user id precedes it, so a bare
    // "123" has no user id.
    assertEquals("123", DefaultBoxDelegate.extractIdFromBoxItemUrl("42;123"));
    assertEquals("42", DefaultBoxDelegate.extractUserIdFromBoxItemUrl("42;123"));
    assertNull(DefaultBoxDelegate.extractUserIdFromBoxItemUrl("123"));
    assertEquals("77", DefaultBoxDelegate.extractIdFromBoxItemUrl("https://app.box.com/folder/77"));
    assertEquals("9", DefaultBoxDelegate.extractIdFromBoxItemUrl("https://app.box.com/file/9"));
    // When a URL holds both a folder and a file, the file id (9) is taken.
    assertEquals("9", DefaultBoxDelegate.extractIdFromBoxItemUrl("https://app.box.com/files/0/folder/5/file/9"));
    assertEquals("5", DefaultBoxDelegate.extractIdFromBoxItemUrl("/files/0/folder/5"));

    // Root covers "/", "0" with or without a slash or spaces, "/files/0" and a folder URL with id
    // 0.
    for (String root : Arrays.asList("/", "/0", "0", " 0 ", "/files/0", "https://app.box.com/folder/0")) {
      assertTrue(DefaultBoxDelegate.isRootPath(root), root);
    }
    // Null, any non-zero id and a folder nested under /files/0 are not root.
    for (String notRoot : Arrays.asList(null, "100", "https://app.box.com/folder/10", "/files/0/folder/5")) {
      assertFalse(DefaultBoxDelegate.isRootPath(notRoot), notRoot);
    }
  }

  @Test
  void recrawlSignaturesRoundTripThroughJson() throws Exception {
    // BoxFS is used without any config; each signature is built, parsed back, and checked for its
    // type and the fields it set.
    BoxFS fs = new BoxFS();
    BoxRecrawlSignature upload = fs.getRecrawlSignature(fs.buildSignature(
        BoxRecrawlSignature.buildItemUploadSignature("2001", "1001", "alice@example.com", false)));
    assertEquals(BoxRecrawlType.ITEM_UPLOAD, upload.getType());
    assertEquals("2001", upload.getItemId());
    assertEquals("1001", upload.getOwnerId());
    assertEquals("alice@example.com", upload.getOwnerLogin());

    BoxRecrawlSignature page = fs.getRecrawlSignature(fs.buildSignature(
        BoxRecrawlSignature.buildPageSignature("2024-01-02T03:04:05Z", "17", null, null)));
    assertEquals(BoxRecrawlType.EVENTS_PAGE, page.getType());
    assertEquals("2024-01-02T03:04:05Z", page.getStartTime());
    assertEquals("17", page.getStreamPosition());

    BoxRecrawlSignature delete = fs.getRecrawlSignature(fs.buildSignature(
        BoxRecrawlSignature.buildItemDeleteSignature("2005", null, null, false)));
    assertEquals(BoxRecrawlType.ITEM_DELETE, delete.getType());
    assertEquals("2005", delete.getItemId());
  }
}
