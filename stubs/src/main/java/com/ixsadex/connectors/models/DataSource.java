// Stand-in for the crawler host's API (the host cannot be had here): only the members this project calls.
package com.ixsadex.connectors.models;

import com.ixsadex.apollo.pipeline.schema.ObjectType;

import java.util.LinkedHashMap;
import java.util.Map;

/** A configured datasource: its id, type and flat properties. */
public class DataSource {
  private String id;
  private final String type;
  private final Map<String, Object> properties = new LinkedHashMap<>();

  public DataSource(String type, String connector, ObjectType schema) {
    this.type = type;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getType() {
    return type;
  }

  public void setProperty(String name, Object value) {
    properties.put(name, value);
  }

  public Object getProperty(String name) {
    return properties.get(name);
  }

  public Map<String, Object> getProperties() {
    return properties;
  }
}
