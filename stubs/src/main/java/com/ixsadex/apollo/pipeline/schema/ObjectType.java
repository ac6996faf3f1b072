// Stand-in for the crawler host's API: one node of a datasource schema.
package com.ixsadex.apollo.pipeline.schema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A schema node; built by {@link SchemaGenerator}. Unset values are null. */
public class ObjectType {

  String type;
  String title;
  String description;
  String defaultValue;
  boolean required;
  List<String> hints = new ArrayList<>();
  final LinkedHashMap<String, ObjectType> properties = new LinkedHashMap<>();
  final LinkedHashMap<String, List<String>> propertyGroups = new LinkedHashMap<>();

  ObjectType(String type) {
    this.type = type;
  }

  /** "object", "string", "boolean", "integer", "number", "array", or the schema type of a top node. */
  public String getType() {
    return type;
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public String getDefaultValue() {
    return defaultValue;
  }

  public List<String> getHints() {
    return hints;
  }

  /** Names of the required child properties, in property order. */
  public List<String> getRequired() {
    List<String> names = new ArrayList<>();
    properties.forEach((name, child) -> {
      if (child.required) {
        names.add(name);
      }
    });
    return names;
  }

  /** Child properties by property name, in declaration order (superclass fields first). */
  public LinkedHashMap<String, ObjectType> getProperties() {
    return properties;
  }

  /** Group label to property names. */
  public Map<String, List<String>> getPropertyGroups() {
    return propertyGroups;
  }
}
