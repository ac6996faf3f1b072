// Stand-in for the crawler host's API: the base of every connector's config class.
package com.ixsadex.connectors.config;

import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

/** Properties shared by all datasource types; a subclass narrows {@link #getProperties()}. */
public abstract class BaseConfig {

  @SchemaProperty(name = "category", title = "Category", description = "The category of this datasource type.")
  private String category;

  @SchemaProperty(name = "type_description", title = "Type Description",
      description = "A description of this datasource type.")
  private String typeDescription;

  /** The connector-specific property object. */
  public abstract Object getProperties();
}
