// Stand-in for the crawler host's API: shared property definitions that configs refer to by name.
package com.ixsadex.connectors.config;

import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

/** Targets of @SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class). */
public final class CommonSchemaPropertyMetadata {

  private CommonSchemaPropertyMetadata() {
  }

  @SchemaProperty(name = "parserId", title = "Parser", description = "The parser used for fetched documents.")
  private String parserId;

  @SchemaProperty(name = "properties", title = "Datasource Configuration",
      description = "The connector-specific properties of this datasource.", required = true)
  private Object properties;
}
