/*
 * Declares the Box security-trimming options as annotated fields that the schema generator turns
 * into datasource properties. The fields are never read here; BoxSecurityFilter reads the option
 * key isSecurityGroupTrimming at runtime and parses GROUP_SECURITY_TRIMMING_DEFAULT as its
 * fallback, so changing these constants changes both the schema and the filter.
 */
package com.ixsadex.connectors.anda.config;

import com.ixsadex.apollo.pipeline.schema.Annotations;

public class BoxSecurityTrimmingProperties {

  public static final String GROUP_SECURITY_TRIMMING = "isSecurityGroupTrimming";
  public static final String GROUP_SECURITY_TRIMMING_TITLE = "Include Security Trimming on Groups";
  public static final String GROUP_SECURITY_TRIMMING_DESC = "Is the security trimming for groups included?";
  public static final String GROUP_SECURITY_TRIMMING_DEFAULT = "true";

  /**
   * The "f."-prefixed name is kept in the schema but marked hidden, so it is not shown to users.
   */
  @Annotations.SchemaProperty(name = ("f." + GROUP_SECURITY_TRIMMING), title = "Unused", description = "Unused", hints = {"hidden"})
  private Boolean oldSecurityGroupTrimming;

  @Annotations.SchemaProperty(name = GROUP_SECURITY_TRIMMING, title = GROUP_SECURITY_TRIMMING_TITLE,
          description = GROUP_SECURITY_TRIMMING_DESC, defaultValue = GROUP_SECURITY_TRIMMING_DEFAULT)
  private Boolean isSecurityGroupTrimming;

  @Annotations.SchemaProperty(title = "Enable security filter cache", name = "security_filter_cache", defaultValue = "true", description="Cache of document access control rules.")
  private Boolean securityFilterCache;

  @Annotations.SchemaProperty(title = "Use distributed filter cache", name = "distribute_filter_cache", defaultValue = "true",
          description="Whether or not to distribute what is in the security filter to other nodes in the connectors cluster. Uses apache ignite.")
  private Boolean distributeFilterCache;

  @Annotations.SchemaProperty(title = "Security cache expiration time", name = "cache_expiration_time", defaultValue = "7200",
          description="cache_expiration_time")
  private Integer cacheExpirationTime;
}
