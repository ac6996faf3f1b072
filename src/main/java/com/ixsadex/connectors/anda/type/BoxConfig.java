/*
 * Declares the configuration schema for a connector to Box.com, driven entirely by annotations,
 * with no crawl logic of its own. Class-level annotations set the schema type, title and
 * description, and default the inherited category and type_description fields. A private nested
 * Properties class describes each connector setting with its schema name, title, description,
 * default and hints, and groups inherited settings into labelled sections. Public String constants
 * hold most of these names, titles, descriptions and defaults, because annotation attributes
 * accept only compile-time constants. BoxConfig itself holds just a parserId and one Properties
 * instance, which getProperties hands back to callers of the BaseConfig API.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.pipeline.schema.Annotations.IntegerProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroup;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroups;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverride;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverrides;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyRef;
import com.ixsadex.connectors.anda.config.AndaCommonProps;
import com.ixsadex.connectors.anda.config.AndaFsProps;
import com.ixsadex.connectors.anda.config.BoxSecurityTrimmingProperties;
import com.ixsadex.connectors.config.BaseConfig;
import com.ixsadex.connectors.config.CommonSchemaPropertyMetadata;

import java.util.List;

/**
 * The schema is keyed by TYPE ("box-connector"), and DESCRIPTION serves here as the schema
 * description and again below as the default for type_description, so one edit to that constant
 * changes both places.
 */
@Annotations.Schema(type = BoxConfig.TYPE, title = BoxConfig.TITLE, description = BoxConfig.DESCRIPTION)
@Annotations.SchemaPropertyOverrides(
        values = {
                @Annotations.SchemaPropertyOverride(
                        field = "category",
                        defaultValue = BoxConfig.CATEGORY
                ),
                @Annotations.SchemaPropertyOverride(
                        field = "type_description",
                        defaultValue = BoxConfig.DESCRIPTION
                )
        }
)

public class BoxConfig extends BaseConfig {
    // Used as the schema type key in the class annotation. Changing it renames the connector type
    // in the generated schema.
    public static final String TYPE = "box-connector";
    // Default for the inherited "category" field through the class-level override, not a property
    // of its own.
    public static final String CATEGORY = "Filesystem";
    public static final String TITLE = "A Box API Connector";
    // Shared by the schema description and the type_description default. Its text is shown to
    // users as is, so wording changes are visible.
    public static final String DESCRIPTION = "Connector for Box.com. This connector can work in one of  two ways: 1) " +
            "It can crawl a single user's files (and files shared with that user) using OAuth, or 2) It  supports a " +
            "JWT Service account method that will crawl all users in an enterprise using Box.com's \"As-User\" " +
            "header to simulate each user. For large distributed accounts, JWT Service Account is recommended. " +
            "Otherwise you need to explicitly provide a single user access to every file you want to crawl.";
    // Replaces the inherited description of startLinks in the Properties overrides, where
    // startLinks is also made required.
    public static final String START_LINKS_DESCRIPTION = "The ID of the folder" +
            " or file to crawl, e.g., https://app.box.com/folder/0";

    // Plain field-name constants that take no part in any schema annotation in this class. Editing
    // them changes no property name declared here.
    public static final String ACL_USERS_FIELD = "acl_users_ss";
    public static final String ACL_GROUPS_FIELD = "acl_groups_ss";


    // Each setting below follows the same pattern: a name constant, a _TITLE and a _DESC. The
    // annotation on the field builds the schema name by prefixing "f.fs.", so API_KEY_PROP yields
    // "f.fs.apiKey".
    public static final String API_KEY_PROP = "apiKey";
    public static final String API_KEY_TITLE = "API Key";
    public static final String API_KEY_DESC = "The Box API Key.";

    // Gives the schema name "f.fs.apiSecret". The matching field is required and carries the
    // "secret" hint.
    public static final String API_SECRET_PROP = "apiSecret";
    public static final String API_SECRET_TITLE = "API Secret";
    public static final String API_SECRET_DESC = "The Box API Secret.";

    // Gives "f.fs.refreshToken". Per its description it is not needed for JWT, so the field is
    // optional in the schema.
    public static final String OAUTH_REFRESH_TOKEN_PROP = "refreshToken";
    public static final String OAUTH_REFRESH_TOKEN_TITLE = "OAuth Refresh Token";
    public static final String OAUTH_REFRESH_TOKEN_DESC = "OAuth Refresh token (Not needed for JWT).";

    // The JWT name constants lack the _PROP suffix but play the same role, for example
    // "f.fs.appUserId".
    public static final String JWT_APP_USER_ID = "appUserId";
    public static final String JWT_APP_USER_ID_TITLE = "JWT App User ID";
    public static final String JWT_APP_USER_ID_DESC = "(JWT only) The JWT App User ID with access to crawl.";

    public static final String JWT_PUBLIC_KEY_ID = "publicKeyId";
    public static final String JWT_PUBLIC_KEY_ID_TITLE = "JWT Public Key Id";
    public static final String JWT_PUBLIC_KEY_ID_DESC = "(JWT only) The public key prefix from the box.com public keys.";

    // Gives "f.fs.privateKeyFile". The value is a path, and no check in this class confirms that
    // the file exists.
    public static final String JWT_PRIVATE_KEY_FILE = "privateKeyFile";
    public static final String JWT_PRIVATE_KEY_FILE_TITLE = "JWT Private Key File";
    public static final String JWT_PRIVATE_KEY_FILE_DESC = "(JWT only) Path to the private key file.";

    // Gives "f.fs.privateKeyPassword". Like the API secret and refresh token, its field carries
    // the "secret" hint.
    public static final String JWT_PRIVATE_KEY_PASSWORD = "privateKeyPassword";
    public static final String JWT_PRIVATE_KEY_PASSWORD_TITLE = "JWT Private Key Password";
    public static final String JWT_PRIVATE_KEY_PASSWORD_DESC = "(JWT only) The password you entered for the private key file.";

    public static final String OAUTH_REFRESH_TOKEN_FILE_PROP = "refreshTokenFile";
    public static final String OAUTH_REFRESH_TOKEN_FILE_TITLE = "OAuth Refresh Token File";
    public static final String OAUTH_REFRESH_TOKEN_FILE_DESC = "File that stores the refresh token for the next session.";
    // The refreshTokenFile property takes this as its defaultValue, so an empty config points at
    // "refresh_token.txt".
    public static final String OAUTH_REFRESH_TOKEN_FILE_DEFAULT = "refresh_token.txt";

    // Gives "f.fs.isGenerateSharedLinkWhenAbsent". The following four shared-link settings
    // describe themselves as meaningful only when this one is selected.
    public static final String GENERATE_SHARED_LINK_WHEN_ABSENT = "isGenerateSharedLinkWhenAbsent";
    public static final String GENERATE_SHARED_LINK_WHEN_ABSENT_TITLE = "Generate Shared Link When Absent";
    public static final String GENERATE_SHARED_LINK_WHEN_ABSENT_DESC = "If this is selected, the crawler will" +
            " automatically create a shared link for any non-shared documents it finds while crawling." +
            " Note: This will change all documents to 'Shared' in your Box view." +
            " Use with caution.";

    // The constant value matches the field name generatedSharedLinksAccess. Its description lists
    // blank, open, company or collaborators, but nothing in this class limits the value to those.
    public static final String GENERATE_SHARED_LINK_ACCESS = "generatedSharedLinksAccess";
    public static final String GENERATE_SHARED_LINK_ACCESS_TITLE = "Generated Shared Link Access";
    public static final String GENERATE_SHARED_LINK_ACCESS_DESC = "Only applicable when Generate Shared Links when Absent" +
            " is selected... Sets the shared link access setting. Can be left blank (the default) or set to open, " +
            "company or collaborators";

    // Gives "f.fs.generatedSharedLinksExpireDays". Per its description, 0 means the links do not
    // expire.
    public static final String GENERATE_SHARED_LINK_EXPIRES_AFTER_DAYS = "generatedSharedLinksExpireDays";
    public static final String GENERATE_SHARED_LINK_EXPIRES_AFTER_DAYS_TITLE = "Generated Shared Link Expries After Days";
    public static final String GENERATE_SHARED_LINK_EXPIRES_AFTER_DAYS_DESC = "Only applicable when Generate" +
            " Shared Links when Absent is selected... this will control how many days the shared links stay valid" +
            " for. 0 for unlimited.";
    // Kept as a String because it goes straight into defaultValue. It matches the Java default of
    // 0 for the primitive int field it describes.
    public static final String GENERATE_SHARED_LINK_EXPIRES_AFTER_DAYS_DEFAULT = "0";


    // Gives "f.fs.isGenerateSharedLinkPermissionCanDownload". Like the preview flag below, it is a
    // Boolean wrapper on the field.
    public static final String GENERATE_SHARED_LINK_CAN_DOWNLOAD = "isGenerateSharedLinkPermissionCanDownload";
    public static final String GENERATE_SHARED_LINK_CAN_DOWNLOAD_TITLE = "Generated Shared Link Has Download Permission";
    public static final String GENERATE_SHARED_LINK_CAN_DOWNLOAD_DESC = "Only applicable when Generate" +
            " Shared Links when Absent is selected... On the box shared link, is the" +
            " \"can download\" permission granted?";

    public static final String GENERATE_SHARED_LINK_CAN_PREVIEW = "isGenerateSharedLinkPermissionCanPreview";
    public static final String GENERATE_SHARED_LINK_CAN_PREVIEW_TITLE = "Generated Shared Link Has Preview Permission";
    public static final String GENERATE_SHARED_LINK_CAN_PREVIEW_DESC = "Only applicable when Generate" +
            " Shared Links when Absent is selected... On the box shared link, is the" +
            " \"can preview\" permission granted?";

    // Unlike most names here, this one is snake_case, so the schema name is
    // "f.fs.max_request_attempts". The Crawl Performance group builds its entry from the same
    // constant, so a rename keeps both in step.
    public static final String MAX_REQUEST_ATTEMPTS = "max_request_attempts";
    public static final String MAX_REQUEST_ATTEMPTS_DESC = "If Box API throws an error " +
            "when trying to get a file, how  many times do we retry before giving up?";
    public static final String MAX_REQUEST_ATTEMPTS_TITLE = "Box Max Request Retries";

    // The int and String forms of the same default must be kept equal by hand. Only the String
    // form reaches the schema, through the maxRequestRetries annotation.
    public static final int MAX_REQUEST_ATTEMPTS_DEFAULT_VALUE = 20;
    public static final String MAX_REQUEST_ATTEMPTS_DEFAULT = "20";

    // Snake_case schema name "f.fs.user_filter_term". Its description treats the value as comma
    // separated prefixes of user logins, and empty means no filtering.
    public static final String USER_FILTER_TERM = "user_filter_term";
    public static final String USER_FILTER_TERM_DESC = "If you specify a user filter term, then a users " +
            "files will only be crawled if their login starts with the user filter term. Can be comma" +
            " separated list of multiple filter terms. Example: a,b,c,v would be all box users that have a login " +
            "starting with a,b,c, or v. This value can be empty to return all results.";
    public static final String USER_FILTER_TERM_TITLE = "User Filter Term";

    // Gives "f.fs.user_excludes". The field is a List<String>, one regex per entry.
    public static final String USER_EXCLUDES = "user_excludes";
    public static final String USER_EXCLUDES_DESC = "In addition to the user " +
            "filter, you can here optionally specify regexes matching user names that " +
            "should not be crawled.";
    public static final String USER_EXCLUDES_TITLE = "User exclude regexes";

    // Gives "f.fs.proxyType". The field is a free String, so the 'HTTP' or 'SOCKS' restriction in
    // the description is not enforced by the schema here.
    public static final String PROXY_TYPE = "proxyType";
    public static final String PROXY_TYPE_DESC = "Type of proxy to use, " +
            "if any. Allowed values are 'HTTP' and 'SOCKS'. Leave empty for no proxy.";
    public static final String PROXY_TYPE_TITLE = "Proxy type";

    // The host and port constants below give "f.fs.proxyHost" and "f.fs.proxyPort". Neither field
    // is required.
    public static final String PROXY_HOST = "proxyHost";
    public static final String PROXY_HOST_DESC = "The address to use when connecting through the proxy.";
    public static final String PROXY_HOST_TITLE = "Proxy host";

    public static final String PROXY_PORT = "proxyPort";
    public static final String PROXY_PORT_DESC = "The port to use when connecting through the proxy.";
    public static final String PROXY_PORT_TITLE = "Proxy port";

    // Gives "f.fs.distributedCrawlCollectionName". The DEFAULT constant below holds the collection
    // name that the description refers to.
    public static final String DISTRIBUTED_CRAWL_COLLECTION_NAME = "distributedCrawlCollectionName";
    public static final String DISTRIBUTED_CRAWL_COLLECTION_NAME_TITLE = "Distributed crawl collection name";
    public static final String DISTRIBUTED_CRAWL_COLLECTION_NAME_DEFAULT = "system_box_distributed_crawl";
    public static final String DISTRIBUTED_CRAWL_COLLECTION_NAME_DESC = "The collection name of the " +
            "Distributed Crawl Collection. If you do not specify one, it will use " +
            "'system_box_distributed_crawl'.";


    // Gives "f.fs.distributedCrawlDatasourceIndex". The description ties it to
    // numDistributedDatasources: with 3 datasources, the indexes are 0, 1 and 2.
    public static final String DISTRIBUTED_CRAWL_DATASOURCE_INDEX = "distributedCrawlDatasourceIndex";
    public static final String DISTRIBUTED_CRAWL_DATASOURCE_INDEX_DESC = "Distributed Job index. Zero-based" +
            " index of what distributed job index this data source represents. Must be in range [0," +
            " numDatasources]. For example, if you have 3 jobs in an distributed crawl," +
            " the index can be either 0, 1 or 2. Each data source must have a unique distributedJobIndex." +
            " Once the pre-fetch index is created, this index is used to signify the chunk of the file IDs" +
            " that this node is responsible for indexing from the Distributed Crawl Collection.";
    public static final String DISTRIBUTED_CRAWL_DATASOURCE_INDEX_TITLE = "Distributed crawl datasource index";
    // Turned into the String "0" at the field annotation via
    // DISTRIBUTED_CRAWL_DATASOURCE_INDEX_DEFAULT+"".
    public static final int DISTRIBUTED_CRAWL_DATASOURCE_INDEX_DEFAULT = 0;

    // Gives "f.fs.numPreFetchIndexCreationThreads". The default below becomes the String "5" in
    // the annotation, and the description text repeats that value by hand.
    public static final String NUM_PRE_FETCH_INDEX_CREATION_THREADS = "numPreFetchIndexCreationThreads";
    public static final String NUM_PRE_FETCH_INDEX_CREATION_THREADS_DESC = "The number of concurrent" +
            " threads that will create the Distributed Pre-fetch Index. Default: 5";
    public static final String NUM_PRE_FETCH_INDEX_CREATION_THREADS_TITLE = "Number of pre-fetch index creator threads";
    public static final int NUM_PRE_FETCH_INDEX_CREATION_THREADS_DEFAULT = 5;


    // Gives "f.fs.childrenPageSize". The 1-1000 range comes from the description only, and the
    // schema property declares no bound.
    public static final String CHILDREN_PAGE_SIZE = "childrenPageSize";
    public static final String CHILDREN_PAGE_SIZE_DESC = "The number of results to get from Box.com API's " +
            "children() methods. Default is the max of 1000, Range can be 1-1000.";
    public static final String CHILDREN_PAGE_SIZE_TITLE = "Box.com children responses per page";
    // Becomes "1000" through "" + CHILDREN_PAGE_SIZE_DEFAULT, a constant expression allowed in an
    // annotation.
    public static final int CHILDREN_PAGE_SIZE_DEFAULT = 1000;

    public static final String NESTED_FOLDER_DEPTH = "nestedFolderDepth";
    public static final String NESTED_FOLDER_DEPTH_DESC = "Maximum depth of nested folders that will" +
            " be crawled. Range: [1, int-max]. Default is int-max.";
    public static final String NESTED_FOLDER_DEPTH_TITLE = "Nested folder depth limit";
    // The annotation turns this into the String "2147483647", so in effect there is no depth limit
    // unless a user sets one.
    public static final int NESTED_FOLDER_DEPTH_DEFAULT = Integer.MAX_VALUE;

    // Gives "f.fs.partitionBucketCount". The default of 5000 becomes "5000" in the annotation, and
    // the description repeats that number by hand.
    public static final String PARTITION_BUCKET_COUNT = "partitionBucketCount";
    public static final String PARTITION_BUCKET_COUNT_DESC = "Number of partition buckets to" +
            " be used during the full crawl. Default is 5000.";
    public static final String PARTITION_BUCKET_COUNT_TITLE = "Number of partition buckets";
    public static final int PARTITION_BUCKET_COUNT_DEFAULT = 5000;

    // Gives "f.fs.numDistributedDatasources". It is paired with distributedCrawlDatasourceIndex,
    // which the description says must be unique per datasource.
    public static final String NUM_DISTRIBUTED_DATASOURCES = "numDistributedDatasources";
    public static final String NUM_DISTRIBUTED_DATASOURCES_DESC = "Number of separate datasource jobs" +
            " that will be running in this distributed crawl. In other words, how many datasources are part of " +
            "this crawl? This value is needed in order to distribute work evenly amongst multiple jobs.";
    public static final String NUM_DISTRIBUTED_DATASOURCES_TITLE = "Number distributed crawl datasources";
    // Becomes "1" in the annotation, so without configuration the crawl is treated as a single
    // datasource.
    public static final int NUM_DISTRIBUTED_DATASOURCES_DEFAULT = 1;

    // The schema name is "f.fs.excludedExtensions" even though the field is excludeExtensions,
    // because the name comes from this constant and not from the field.
    public static final String EXCLUDED_EXTENSIONS = "excludedExtensions";
    public static final String EXCLUDED_EXTENSIONS_DESC = "Comma separated list of extensions." +
            " No Box Files or Folders that have a filename that ends with any of these extensions will be crawled." +
            " Case will be ignored. E.g. .txt,.xls,.DS_Store";
    public static final String EXCLUDED_EXTENSIONS_TITLE = "Exclude extensions";

    // The read and connect timeouts share the same pattern. Each int default becomes "240000" in
    // its annotation via "" + the constant.
    public static final String READ_TIMEOUT_MS = "readTimeoutMs";
    public static final String READ_TIMEOUT_MS_DESC = "The box api read timeout in milliseconds.";
    public static final String READ_TIMEOUT_MS_TITLE = "API Read Timeout (ms)";
    // 240_000 ms is 4 minutes.
    public static final int READ_TIMEOUT_MS_DEFAULT = 240_000;

    public static final String CONNECT_TIMEOUT_MS = "connectTimeoutMs";
    public static final String CONNECT_TIMEOUT_MS_DESC = "The box api connection timeout in milliseconds.";
    public static final String CONNECT_TIMEOUT_MS_TITLE = "API Connection Timeout (ms)";
    // 240_000 ms is 4 minutes.
    public static final int CONNECT_TIMEOUT_MS_DEFAULT = 240_000;


    // Its schema definition is taken from CommonSchemaPropertyMetadata and not declared here. No
    // accessor for it appears in this class.
    @SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
    private String parserId;

    // The single holder of all connector settings. Its schema comes from
    // CommonSchemaPropertyMetadata, while its Java type is the nested Properties class below.
    @SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
    private Properties properties;

    // Returns the stored field directly. Nothing in this class assigns it, so it stays null until
    // something outside this class fills it in.
    @Override
    public Properties getProperties() {
        return properties;
    }

    // Groups inherited property names under UI labels by plain string names, so a renamed base
    // property silently drops out of its group. The overrides then default refreshAll to false and
    // batch_incremental_crawling to true, and make startLinks required with the Box-specific
    // description.
    @SchemaPropertyGroups(
            value = {
                    @SchemaPropertyGroup(
                            label = "Limit Documents",
                            properties = {
                                    "depth",
                                    "maxItems",
                                    "delete",
                                    "deleteErrorsAfter",
                                    "delete",
                                    "deleteErrorsAfter",
                                    "addFileMetadata",
                                    "maxSizeBytes",
                                    "minSizeBytes"
                            }
                    ),
                    @SchemaPropertyGroup(
                            label = "Security Trimming",
                            properties = {
                                    "enable_security_trimming"
                            }
                    ),
                    @SchemaPropertyGroup(
                            label = "Crawl Performance",
                            properties = {
                                    "chunkSize",
                                    "fetchThreads",
                                    "fetchDelayMS",
                                    "emitThreads",
                                    "retryEmit",
                                    "failFastOnStartLinkFailure",
                                    "f.fs." + MAX_REQUEST_ATTEMPTS
                            }
                    ),
                    @SchemaPropertyGroup(
                            label = "Dedupe",
                            properties = {
                                    "dedupe",
                                    "dedupeSaveSignature",
                                    "dedupeField",
                                    "dedupeScript"
                            }
                    ),
                    @SchemaPropertyGroup(
                            label = "Recrawl Rules",
                            properties = {
                                    "refreshAll",
                                    "batch_incremental_crawling",
                                    "refreshStartLinks",
                                    "refreshErrors",
                                    "refreshOlderThan",
                                    "refreshIDPrefixes",
                                    "refreshIDRegexes",
                                    "refreshScript",
                                    "forceRefresh",
                                    "forceRefreshClearSignatures"
                            }
                    ),

                    @SchemaPropertyGroup(
                            label = "Crawl History",
                            properties = {
                                    "retainOutlinks",
                                    "aliasExpiration",
                                    "crawlDBType",
                                    "commitAfterItems",
                                    "indexCrawlDBToSolr"
                            }
                    ),
                    @SchemaPropertyGroup(
                            label = "Field Mapping",
                            properties = {
                                    "initial_mapping"
                            }
                    )
            }
    )
    @SchemaPropertyOverrides(values = {
            @SchemaPropertyOverride(field = "refreshAll", defaultValue = "false"),
            @SchemaPropertyOverride(
                    field = "batch_incremental_crawling",
                    defaultValue = "true",
                    description = "When enabled, the re-crawl processes will retrieve just the new, modified and" +
                            " deleted files from Box file system. This feature only works if the user is an enterprise" +
                            " admin user."
            ),
            @SchemaPropertyOverride(
                    field = "startLinks",
                    description = START_LINKS_DESCRIPTION,
                    required = true
            )
    })
    private static class Properties extends AndaFsProps {

        //We are only declaring properties used locally, the base properties are declared in AndaFsProps

        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private BoxSecurityTrimmingProperties enableSecurityTrimming;

        // Like the other AndaCommonProps references in this class, it takes its definition from
        // the shared class. It is listed above under the Crawl History group.
        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private Boolean retainOutlinks;

        // Shared definition from AndaCommonProps, also placed in the Crawl History group.
        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private Integer aliasExpiration;


        // Required for both OAuth and JWT use. Its schema name is "f.fs.apiKey".
        @SchemaProperty(
                title = API_KEY_TITLE,
                name = "f.fs." + API_KEY_PROP,
                description = API_KEY_DESC,
                required = true
        )
        private String apiKey;

        // Required like apiKey. The "secret" hint is one of three in this class, along with
        // refreshToken and privateKeyPassword.
        @SchemaProperty(
                title = API_SECRET_TITLE,
                name = "f.fs." + API_SECRET_PROP,
                description = API_SECRET_DESC,
                required = true,
                hints = "secret"
        )
        private String apiSecret;

        // Optional because JWT runs do not use it. The schema does nothing to enforce it for OAuth
        // runs.
        @SchemaProperty(
                title = OAUTH_REFRESH_TOKEN_TITLE,
                name = "f.fs." + OAUTH_REFRESH_TOKEN_PROP,
                description = OAUTH_REFRESH_TOKEN_DESC,
                hints = "secret"
        )
        private String refreshToken;

        // It has a default, unlike the other auth fields, so it is always filled in the generated
        // schema.
        @SchemaProperty(
                title = OAUTH_REFRESH_TOKEN_FILE_TITLE,
                name = "f.fs." + OAUTH_REFRESH_TOKEN_FILE_PROP,
                description = OAUTH_REFRESH_TOKEN_FILE_DESC,
                defaultValue = OAUTH_REFRESH_TOKEN_FILE_DEFAULT
        )
        private String refreshTokenFile;

        // The JWT fields (appUserId, publicKeyId, privateKeyFile, privateKeyPassword) are all
        // optional in the schema. No rule here makes them required together or ties them to the
        // chosen mode.
        @SchemaProperty(
                title = JWT_APP_USER_ID_TITLE,
                name = "f.fs." + JWT_APP_USER_ID,
                description = JWT_APP_USER_ID_DESC
        )
        private String appUserId;


        // Holds the JWT key ID as a plain String with no default.
        @SchemaProperty(
                title = JWT_PUBLIC_KEY_ID_TITLE,
                name = "f.fs." + JWT_PUBLIC_KEY_ID,
                description = JWT_PUBLIC_KEY_ID_DESC
        )
        private String publicKeyId;


        // A file path given as a plain String. Reading the file is left to whatever consumes this
        // config.
        @SchemaProperty(
                title = JWT_PRIVATE_KEY_FILE_TITLE,
                name = "f.fs." + JWT_PRIVATE_KEY_FILE,
                description = JWT_PRIVATE_KEY_FILE_DESC
        )
        private String privateKeyFile;


        // Carries the "secret" hint. It is the password for the private key file named by
        // privateKeyFile.
        @SchemaProperty(
                title = JWT_PRIVATE_KEY_PASSWORD_TITLE,
                name = "f.fs." + JWT_PRIVATE_KEY_PASSWORD,
                description = JWT_PRIVATE_KEY_PASSWORD_DESC,
                hints = "secret"
        )
        private String privateKeyPassword;

        // A Boolean wrapper, so an unset value can stay null rather than false. Like the following
        // shared-link settings, it is marked "advanced".
        @SchemaProperty(
                title = GENERATE_SHARED_LINK_WHEN_ABSENT_TITLE,
                name = "f.fs." + GENERATE_SHARED_LINK_WHEN_ABSENT,
                description = GENERATE_SHARED_LINK_WHEN_ABSENT_DESC,
                hints = "advanced"
        )
        private Boolean isGenerateSharedLinkWhenAbsent;

        // The only primitive field with @IntegerProperty. If the value is absent it reads as 0,
        // which agrees with the "0" defaultValue.
        @SchemaProperty(
                title = GENERATE_SHARED_LINK_EXPIRES_AFTER_DAYS_TITLE,
                name = "f.fs." + GENERATE_SHARED_LINK_EXPIRES_AFTER_DAYS,
                description = GENERATE_SHARED_LINK_EXPIRES_AFTER_DAYS_DESC,
                defaultValue = GENERATE_SHARED_LINK_EXPIRES_AFTER_DAYS_DEFAULT,
                hints = "advanced"
        )
        @IntegerProperty
        private int generatedSharedLinksExpireDays;

        // Has no defaultValue, so a blank value is left as is, as the description allows.
        @SchemaProperty(
                title = GENERATE_SHARED_LINK_ACCESS_TITLE,
                name = "f.fs." + GENERATE_SHARED_LINK_ACCESS,
                description = GENERATE_SHARED_LINK_ACCESS_DESC,
                hints = "advanced"
        )
        private String generatedSharedLinksAccess;

        // A Boolean wrapper with no default, so it stays null unless set.
        @SchemaProperty(
                title = GENERATE_SHARED_LINK_CAN_DOWNLOAD_TITLE,
                name = "f.fs." + GENERATE_SHARED_LINK_CAN_DOWNLOAD,
                description = GENERATE_SHARED_LINK_CAN_DOWNLOAD_DESC,
                hints = "advanced"
        )
        private Boolean isGenerateSharedLinkPermissionCanDownload;


        // Same shape as the download flag: an optional Boolean marked "advanced".
        @SchemaProperty(
                title = GENERATE_SHARED_LINK_CAN_PREVIEW_TITLE,
                name = "f.fs." + GENERATE_SHARED_LINK_CAN_PREVIEW,
                description = GENERATE_SHARED_LINK_CAN_PREVIEW_DESC,
                hints = "advanced"
        )
        private Boolean isGenerateSharedLinkPermissionCanPreview;

        // The field name says retries, but the schema name is "f.fs.max_request_attempts" and the
        // default is "20". Code reading the config by schema name must use the attempts form.
        @SchemaProperty(
                title = MAX_REQUEST_ATTEMPTS_TITLE,
                name = "f.fs." + MAX_REQUEST_ATTEMPTS,
                description = MAX_REQUEST_ATTEMPTS_DESC,
                required = false,
                defaultValue = MAX_REQUEST_ATTEMPTS_DEFAULT,
                hints = "advanced"
        )
        private Integer maxRequestRetries;


        // Stored as one String. The comma splitting described in its text is not done in this
        // class.
        @SchemaProperty(
                title = USER_FILTER_TERM_TITLE,
                name = "f.fs." + USER_FILTER_TERM,
                description = USER_FILTER_TERM_DESC
        )
        private String userFilterTerm;


        // A list of regex strings. Nothing here compiles or checks them.
        @SchemaProperty(
                title = USER_EXCLUDES_TITLE,
                name = "f.fs." + USER_EXCLUDES,
                description = USER_EXCLUDES_DESC
        )
        private List<String> userExcludes;


        // Optional. Per the description, an empty value means no proxy.
        @SchemaProperty(
                title = PROXY_TYPE_TITLE,
                name = "f.fs." + PROXY_TYPE,
                description = PROXY_TYPE_DESC
        )
        private String proxyType;


        // Used together with proxyType and proxyPort. No check here requires them to be set
        // together.
        @SchemaProperty(
                title = PROXY_HOST_TITLE,
                name = "f.fs." + PROXY_HOST,
                description = PROXY_HOST_DESC
        )
        private String proxyHost;


        // An Integer wrapper so that an unset port can stay null.
        @SchemaProperty(
                title = PROXY_PORT_TITLE,
                name = "f.fs." + PROXY_PORT,
                description = PROXY_PORT_DESC,
                required = false
        )
        private Integer proxyPort;

        // This annotation sets no defaultValue, unlike the numeric settings around it.
        @SchemaProperty(
                title = DISTRIBUTED_CRAWL_COLLECTION_NAME_TITLE,
                name = "f.fs." + DISTRIBUTED_CRAWL_COLLECTION_NAME,
                description = DISTRIBUTED_CRAWL_COLLECTION_NAME_DESC

        )
        private String distributedCrawlCollectionName;

        // Default "1000" from CHILDREN_PAGE_SIZE_DEFAULT.
        @SchemaProperty(
                title = CHILDREN_PAGE_SIZE_TITLE,
                name = "f.fs." + CHILDREN_PAGE_SIZE,
                description = CHILDREN_PAGE_SIZE_DESC,
                required = false,
                defaultValue = "" + CHILDREN_PAGE_SIZE_DEFAULT
        )
        private Integer childrenPageSize;

        // Default "240000" milliseconds. The value is an Integer, so it can hold any int,
        // including 0 or negative values.
        @SchemaProperty(
                title = READ_TIMEOUT_MS_TITLE,
                name = "f.fs." + READ_TIMEOUT_MS,
                description = READ_TIMEOUT_MS_DESC,
                defaultValue = "" + READ_TIMEOUT_MS_DEFAULT
        )
        private Integer readTimeoutMs;

        // Default "240000" milliseconds, built the same way as readTimeoutMs.
        @SchemaProperty(
                title = CONNECT_TIMEOUT_MS_TITLE,
                name = "f.fs." + CONNECT_TIMEOUT_MS,
                description = CONNECT_TIMEOUT_MS_DESC,
                defaultValue = "" + CONNECT_TIMEOUT_MS_DEFAULT
        )
        private Integer connectTimeoutMs;

        // Default "2147483647" from Integer.MAX_VALUE. The description gives 1 as the lowest
        // value.
        @SchemaProperty(
                title = NESTED_FOLDER_DEPTH_TITLE,
                name = "f.fs." + NESTED_FOLDER_DEPTH,
                description = NESTED_FOLDER_DEPTH_DESC,
                required = false,
                defaultValue = "" + NESTED_FOLDER_DEPTH_DEFAULT
        )
        private Integer nestedFolderDepth;

        // Default "5000".
        @SchemaProperty(
                title = PARTITION_BUCKET_COUNT_TITLE,
                name = "f.fs." + PARTITION_BUCKET_COUNT,
                description = PARTITION_BUCKET_COUNT_DESC,
                required = false,
                defaultValue = "" + PARTITION_BUCKET_COUNT_DEFAULT

        )
        private Integer partitionBucketCount;

        // Default "1". It should be read together with distributedCrawlDatasourceIndex below.
        @SchemaProperty(
                title = NUM_DISTRIBUTED_DATASOURCES_TITLE,
                name = "f.fs." + NUM_DISTRIBUTED_DATASOURCES,
                description = NUM_DISTRIBUTED_DATASOURCES_DESC,
                required = false,
                defaultValue = "" + NUM_DISTRIBUTED_DATASOURCES_DEFAULT
        )
        private Integer numDistributedDatasources;

        // Default "0", built with the concatenation placed after the constant. The description's
        // range rule is not enforced here.
        @SchemaProperty(
                title = DISTRIBUTED_CRAWL_DATASOURCE_INDEX_TITLE,
                name = "f.fs." + DISTRIBUTED_CRAWL_DATASOURCE_INDEX,
                description = DISTRIBUTED_CRAWL_DATASOURCE_INDEX_DESC,
                required = false,
                defaultValue = DISTRIBUTED_CRAWL_DATASOURCE_INDEX_DEFAULT+""
        )
        private Integer distributedCrawlDatasourceIndex;


        // Default "5", built the same way as the index default.
        @SchemaProperty(
                title = NUM_PRE_FETCH_INDEX_CREATION_THREADS_TITLE,
                name = "f.fs." + NUM_PRE_FETCH_INDEX_CREATION_THREADS,
                description = NUM_PRE_FETCH_INDEX_CREATION_THREADS_DESC,
                required = false,
                defaultValue = NUM_PRE_FETCH_INDEX_CREATION_THREADS_DEFAULT+""

        )
        private Integer numPreFetchIndexCreationThreads;

        // Comma separated extensions in one String. Per its description, matching ignores case.
        @SchemaProperty(
                title = EXCLUDED_EXTENSIONS_TITLE,
                name = "f.fs." + EXCLUDED_EXTENSIONS,
                description = EXCLUDED_EXTENSIONS_DESC
        )
        private String excludeExtensions;

        // Shared definition from AndaCommonProps. The schema-side switch for incremental crawling
        // is batch_incremental_crawling, whose default is set to "true" in the overrides above.
        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private Boolean enabledBatchIncrementalCrawling;

        // The last shared reference to AndaCommonProps. It is not listed in any of the property
        // groups above.
        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private Boolean diagnosticMode;

    }

}
