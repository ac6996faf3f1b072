/*
 * Collects the settings of a Box crawler connection: distribution and partition counts, thread
 * counts, start links, request and nesting limits, excluded user patterns, credential fields for
 * key, JWT and OAuth refresh token setups, proxy and timeouts, and security trimming flags. Values
 * are set on the mutable Builder, frozen into public final fields by build(), and copy() turns an
 * existing instance back into a Builder so a caller can change a few settings and build a new
 * instance. No setter checks its value except the one for the user filter term.
 */
package crawler.common.filesystem.params;

import java.net.Proxy;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class BoxConnectorParams {

  /**
   * Settings for splitting a crawl across several datasources; the class only stores them and
   * checks no relation between them, such as the index being below the count.
   */
  public final String distributedCrawlCollectionName;
  public final int distributedDatasourceIndex;
  public final int numDistributedDatasources;
  public final int partitionBucketCount;
  public final int numPreIndexFetchThreads;
  public final List<String> startLinks;
  /**
   * Boxed Integer settings here and below stay null unless their setter is called, so readers must
   * allow for null; the primitive int settings instead default to 0.
   */
  public final Integer limitChildDocsPerFetch;
  public final Integer maxRequestAttempts;
  /**
   * The set object given to the builder is the one held here, not a copy.
   */
  public final Set<Pattern> excludedUsers;
  /**
   * Credential settings for the different authentication setups sit side by side; the class does
   * not check that any one set of them is complete.
   */
  public final String apiKey;
  public final String secretKey;
  public final String jwtAppUserId;
  public final String jwtAppUserIdIntBased;
  public final String jwtPublicKeyId;
  public final String jwtPrivateKeyFile;
  public final String jwtPrivateKeyPassword;
  public final String oAuthRefreshToken;
  public final String oAuthRefreshTokenFile;
  public final String userFilterTerm;
  public final Integer limitDirectoryNestingDepth;
  public final Proxy proxy;
  public final Integer readTimeoutMs;
  public final Integer connectTimeoutMs;
  public final Integer retrievalTimeoutMs;
  public final boolean serviceAccount;
  public final boolean diagnosticMode;
  public final boolean securityTrimming;
  public final boolean groupSecurityTrimming;
  public final String generateSharedLinkAccess;

  public final int numberSolrEmitterThreads;
  public final int batchSize;


  /**
   * Copies each builder field one for one; the constructor is public, so a Builder can also be
   * passed in directly instead of calling build().
   */
  public BoxConnectorParams(Builder builder) {
    this.distributedCrawlCollectionName = builder.distributedCrawlCollectionName;
    this.distributedDatasourceIndex = builder.distributedDatasourceIndex;
    this.numDistributedDatasources = builder.numDistributedDatasources;
    this.partitionBucketCount = builder.partitionBucketCount;
    this.numPreIndexFetchThreads = builder.numPreIndexFetchThreads;
    this.startLinks = builder.startLinks;
    this.limitChildDocsPerFetch = builder.limitChildDocsPerFetch;
    this.maxRequestAttempts = builder.maxRequestAttempts;
    this.excludedUsers = builder.excludedUsers;
    this.apiKey = builder.apiKey;
    this.secretKey = builder.secretKey;
    this.jwtAppUserId = builder.jwtAppUserId;
    this.jwtAppUserIdIntBased = builder.jwtAppUserIdIntBased;
    this.jwtPublicKeyId = builder.jwtPublicKeyId;
    this.jwtPrivateKeyFile = builder.jwtPrivateKeyFile;
    this.jwtPrivateKeyPassword = builder.jwtPrivateKeyPassword;
    this.oAuthRefreshToken = builder.oAuthRefreshToken;
    this.oAuthRefreshTokenFile = builder.oAuthRefreshTokenFile;
    this.userFilterTerm = builder.userFilterTerm;
    this.limitDirectoryNestingDepth = builder.limitDirectoryNestingDepth;
    this.proxy = builder.proxy;
    this.readTimeoutMs = builder.readTimeoutMs;
    this.connectTimeoutMs = builder.connectTimeoutMs;
    this.retrievalTimeoutMs = builder.retrievalTimeoutMs;
    this.serviceAccount = builder.serviceAccount;
    this.diagnosticMode = builder.diagnosticMode;
    this.securityTrimming = builder.securityTrimming;
    this.groupSecurityTrimming = builder.groupSecurityTrimming;
    this.generateSharedLinkAccess = builder.generateSharedLinkAccess;
    this.numberSolrEmitterThreads = builder.numberSolrEmitterThreads;
    this.batchSize = builder.batchSize;
  }

  /**
   * Mutable holder for the settings; every setter assigns its field and returns this for chaining,
   * and calling a setter twice keeps the last value, except that withUserFilterTerm ignores blank
   * input.
   */
  public static class Builder {

    private String distributedCrawlCollectionName;
    private int distributedDatasourceIndex;
    private int numDistributedDatasources;
    private int partitionBucketCount;
    private int numPreIndexFetchThreads;
    private List<String> startLinks;
    private Integer limitChildDocsPerFetch;
    private Integer maxRequestAttempts;
    private Set<Pattern> excludedUsers;
    private String apiKey;
    private String secretKey;
    private String jwtAppUserId;
    private String jwtAppUserIdIntBased;
    private String jwtPublicKeyId;
    private String jwtPrivateKeyFile;
    private String jwtPrivateKeyPassword;
    private String oAuthRefreshToken;
    private String oAuthRefreshTokenFile;
    private String userFilterTerm;
    /**
     * Starts at Integer.MAX_VALUE rather than null, so a builder that never sets a depth still
     * yields a number.
     */
    private Integer limitDirectoryNestingDepth = Integer.MAX_VALUE;
    private Proxy proxy;
    private Integer readTimeoutMs;
    private Integer connectTimeoutMs;
    private Integer retrievalTimeoutMs;
    /**
     * The four flags start false, the same as the Java default for boolean fields.
     */
    private boolean serviceAccount = false;
    private boolean diagnosticMode = false;
    private boolean securityTrimming = false;
    private boolean groupSecurityTrimming = false;
    private String generateSharedLinkAccess;

    /**
     * Unset, numberSolrEmitterThreads and batchSize stay 0.
     */
    private int numberSolrEmitterThreads;
    private int batchSize;

    public Builder withDistributedCrawlCollectionName(String distributedCrawlCollectionName) {
      this.distributedCrawlCollectionName = distributedCrawlCollectionName;
      return this;
    }

    public Builder withDistributedDatasourceIndex(int distributedDatasourceIndex) {
      this.distributedDatasourceIndex = distributedDatasourceIndex;
      return this;
    }

    public Builder withNumDistributedDatasources(int numDistributedDatasources) {
      this.numDistributedDatasources = numDistributedDatasources;
      return this;
    }

    public Builder withPartitionBucketCount(int partitionBucketCount) {
      this.partitionBucketCount = partitionBucketCount;
      return this;
    }

    public Builder withNumPreIndexFetchThreads(int numPreIndexFetchThreads) {
      this.numPreIndexFetchThreads = numPreIndexFetchThreads;
      return this;
    }

    public Builder withStartLinks(List<String> startLinks) {
      this.startLinks = startLinks;
      return this;
    }

    public Builder withLimitChildDocsPerFetch(Integer limitChildDocsPerFetch) {
      this.limitChildDocsPerFetch = limitChildDocsPerFetch;
      return this;
    }

    public Builder withMaxRequestAttempts(Integer maxRequestAttempts) {
      this.maxRequestAttempts = maxRequestAttempts;
      return this;
    }

    public Builder withExcludedUsers(Set<Pattern> excludedUsers) {
      this.excludedUsers = excludedUsers;
      return this;
    }

    public Builder withApiKey(String apiKey) {
      this.apiKey = apiKey;
      return this;
    }

    public Builder withSecretKey(String secretKey) {
      this.secretKey = secretKey;
      return this;
    }

    public Builder withJwtAppUserId(String jwtAppUserId) {
      this.jwtAppUserId = jwtAppUserId;
      return this;
    }

    public Builder withJwtAppUserIdIntBased(String jwtAppUserIdIntBased) {
      this.jwtAppUserIdIntBased = jwtAppUserIdIntBased;
      return this;
    }

    public Builder withJwtPublicKeyId(String jwtPublicKeyId) {
      this.jwtPublicKeyId = jwtPublicKeyId;
      return this;
    }

    public Builder withJwtPrivateKeyFile(String jwtPrivateKeyFile) {
      this.jwtPrivateKeyFile = jwtPrivateKeyFile;
      return this;
    }

    public Builder withJwtPrivateKeyPassword(String jwtPrivateKeyPassword) {
      this.jwtPrivateKeyPassword = jwtPrivateKeyPassword;
      return this;
    }

    public Builder withOAuthRefreshToken(String oAuthRefreshToken) {
      this.oAuthRefreshToken = oAuthRefreshToken;
      return this;
    }

    public Builder withOAuthRefreshTokenFile(String oAuthRefreshTokenFile) {
      this.oAuthRefreshTokenFile = oAuthRefreshTokenFile;
      return this;
    }

    public Builder withUserFilterTerm(String userFilterTerm) {
      // Null and whitespace-only terms are ignored and the earlier value is kept; for example
      // withUserFilterTerm("a") followed by withUserFilterTerm("  ") leaves "a".
      if (userFilterTerm != null && !StringUtils.isEmpty(userFilterTerm.trim())) {
        // The untrimmed input is stored, so " ab " keeps its spaces; trimming only serves the
        // emptiness check.
        this.userFilterTerm = userFilterTerm;
      }
      return this;
    }

    public Builder withLimitDirectoryNestingDepth(Integer limitDirectoryNestingDepth) {
      // No default is applied here, so passing null replaces the MAX_VALUE start value with null.
      this.limitDirectoryNestingDepth = limitDirectoryNestingDepth;
      return this;
    }

    public Builder withProxy(Proxy proxy) {
      this.proxy = proxy;
      return this;
    }

    public Builder withReadTimeoutMs(Integer readTimeoutMs) {
      this.readTimeoutMs = readTimeoutMs;
      return this;
    }

    public Builder withConnectTimeoutMs(Integer connectTimeoutMs) {
      this.connectTimeoutMs = connectTimeoutMs;
      return this;
    }

    public Builder withRetrievalTimeoutMs(Integer retrievalTimeoutMs) {
      this.retrievalTimeoutMs = retrievalTimeoutMs;
      return this;
    }

    public Builder withDiagnosticMode(boolean diagnosticMode) {
      this.diagnosticMode = diagnosticMode;
      return this;
    }

    public Builder withServiceAccount(boolean serviceAccount) {
      this.serviceAccount = serviceAccount;
      return this;
    }

    public Builder withSecurityTrimming(boolean securityTrimming) {
      this.securityTrimming = securityTrimming;
      return this;
    }

    public Builder withGroupSecurityTrimming(boolean groupSecurityTrimming) {
      this.groupSecurityTrimming = groupSecurityTrimming;
      return this;
    }

    public Builder withGenerateSharedLinkAccess(String generateSharedLinkAccess) {
      this.generateSharedLinkAccess = generateSharedLinkAccess;
      return this;
    }

    public Builder withNumberSolrEmitterThreads(int numberSolrEmitterThreads) {
      this.numberSolrEmitterThreads = numberSolrEmitterThreads;
      return this;
    }

    /**
     * Each call builds a new instance from the current builder values; instances built from one
     * builder share the same list, set and proxy objects.
     */
    public BoxConnectorParams build() {
      return new BoxConnectorParams(this);
    }

    /**
     * An ordinary setter like the others, even though it follows build() in the class.
     */
    public Builder withBatchSize(int batchSize) {
      this.batchSize = batchSize;
      return this;
    }
  }

  /**
   * Returns a fresh builder holding the default values set on its fields.
   */
  public static Builder builder() {
    return new Builder();
  }

  public static Builder copy(BoxConnectorParams params) {
    // Sets every one of the 31 fields on a fresh builder from the given params, so calling build()
    // on the result unchanged gives the same values, with the list, set and proxy objects reused
    // rather than copied. A null userFilterTerm is skipped by its setter, which leaves the new
    // builder's field null as well, so the round trip still matches. Callers can override chosen
    // settings before building, for example copy(p).withBatchSize(50).build().
    return builder().withApiKey(params.apiKey).withSecretKey(params.secretKey).withOAuthRefreshToken(params.oAuthRefreshToken).withOAuthRefreshTokenFile(params.oAuthRefreshTokenFile)
        .withJwtAppUserId(params.jwtAppUserId).withJwtAppUserIdIntBased(params.jwtAppUserIdIntBased).withJwtPublicKeyId(params.jwtPublicKeyId).withJwtPrivateKeyFile(params.jwtPrivateKeyFile)
        .withJwtPrivateKeyPassword(params.jwtPrivateKeyPassword).withUserFilterTerm(params.userFilterTerm).withStartLinks(params.startLinks).withExcludedUsers(params.excludedUsers)
        .withProxy(params.proxy).withMaxRequestAttempts(params.maxRequestAttempts).withDiagnosticMode(params.diagnosticMode)
        .withDistributedCrawlCollectionName(params.distributedCrawlCollectionName).withDistributedDatasourceIndex(params.distributedDatasourceIndex).withNumPreIndexFetchThreads(params.numPreIndexFetchThreads)
        .withLimitChildDocsPerFetch(params.limitChildDocsPerFetch).withLimitDirectoryNestingDepth(params.limitDirectoryNestingDepth).withReadTimeoutMs(params.readTimeoutMs).withConnectTimeoutMs(params.connectTimeoutMs)
        .withPartitionBucketCount(params.partitionBucketCount).withNumDistributedDatasources(params.numDistributedDatasources).withSecurityTrimming(params.securityTrimming)
        .withGroupSecurityTrimming(params.groupSecurityTrimming)
        .withServiceAccount(params.serviceAccount).withGenerateSharedLinkAccess(params.generateSharedLinkAccess).withRetrievalTimeoutMs(params.retrievalTimeoutMs)
        .withNumberSolrEmitterThreads(params.numberSolrEmitterThreads).withBatchSize(params.batchSize);
  }
}
