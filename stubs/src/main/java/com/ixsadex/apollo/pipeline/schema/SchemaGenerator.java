// Stand-in for the crawler host's API: builds a schema from a config class's annotations.
package com.ixsadex.apollo.pipeline.schema;

import com.ixsadex.apollo.pipeline.schema.Annotations.IntegerProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroup;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroups;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverride;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverrides;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyRef;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/** Reflection over {@link Annotations}: fields become properties, class annotations shape the node. */
public final class SchemaGenerator {

  private SchemaGenerator() {}

  public static ObjectType processObject(Class<?> clazz) {
    Schema schema = clazz.getAnnotation(Schema.class);
    ObjectType node = new ObjectType(schema != null && !schema.type().isEmpty() ? schema.type() : "object");
    if (schema != null) {
      node.title = blankToNull(schema.title());
      node.description = blankToNull(schema.description());
    }
    for (Field field : fields(clazz)) {
      Field source = field;
      SchemaPropertyRef ref = field.getAnnotation(SchemaPropertyRef.class);
      if (ref != null) {
        source = findField(ref.clazz(), field.getName());
        if (source == null) {
          throw new IllegalArgumentException("No field " + field.getName() + " in " + ref.clazz().getName()
              + " (referenced from " + clazz.getName() + ")");
        }
      }
      SchemaProperty prop = source.getAnnotation(SchemaProperty.class);
      if (prop == null) {
        continue;
      }
      // The Java type of the declaring field decides the node (so a ref'd object gets this class's children).
      ObjectType child = typeOf(field, source);
      if (!prop.title().isEmpty()) {
        child.title = prop.title();
      }
      if (!prop.description().isEmpty()) {
        child.description = prop.description();
      }
      child.defaultValue = blankToNull(prop.defaultValue());
      child.required = prop.required();
      child.hints = new ArrayList<>(Arrays.asList(prop.hints()));
      node.properties.put(prop.name().isEmpty() ? source.getName() : prop.name(), child);
    }
    SchemaPropertyOverrides overrides = clazz.getAnnotation(SchemaPropertyOverrides.class);
    if (overrides != null) {
      for (SchemaPropertyOverride o : overrides.values()) {
        ObjectType child = node.properties.get(o.field());
        if (child == null) {
          throw new IllegalArgumentException("Override of unknown property " + o.field() + " in " + clazz.getName());
        }
        if (!o.defaultValue().isEmpty()) {
          child.defaultValue = o.defaultValue();
        }
        if (!o.description().isEmpty()) {
          child.description = o.description();
        }
        if (o.required()) {
          child.required = true;
        }
      }
    }
    SchemaPropertyGroups groups = clazz.getAnnotation(SchemaPropertyGroups.class);
    if (groups != null) {
      for (SchemaPropertyGroup g : groups.value()) {
        node.propertyGroups.put(g.label(), new ArrayList<>(new LinkedHashSet<>(Arrays.asList(g.properties()))));
      }
    }
    return node;
  }

  private static ObjectType typeOf(Field field, Field source) {
    Class<?> t = field.getType();
    if (field.isAnnotationPresent(IntegerProperty.class) || source.isAnnotationPresent(IntegerProperty.class)
        || t == Integer.class || t == int.class || t == Long.class || t == long.class) {
      return new ObjectType("integer");
    }
    if (t == String.class || t.isEnum()) {
      return new ObjectType("string");
    }
    if (t == Boolean.class || t == boolean.class) {
      return new ObjectType("boolean");
    }
    if (Number.class.isAssignableFrom(t) || t == double.class || t == float.class) {
      return new ObjectType("number");
    }
    if (t.isArray() || Collection.class.isAssignableFrom(t)) {
      return new ObjectType("array");
    }
    if (Map.class.isAssignableFrom(t) || t == Object.class) {
      return new ObjectType("object");
    }
    ObjectType object = processObject(t);
    object.type = "object";
    return object;
  }

  /** Fields of the class and its superclasses, superclass fields first. */
  private static List<Field> fields(Class<?> clazz) {
    Deque<Class<?>> chain = new ArrayDeque<>();
    for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
      chain.push(c);
    }
    List<Field> result = new ArrayList<>();
    for (Class<?> c : chain) {
      for (Field f : c.getDeclaredFields()) {
        if (!f.isSynthetic()) {
          result.add(f);
        }
      }
    }
    return result;
  }

  private static Field findField(Class<?> clazz, String name) {
    for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
      try {
        return c.getDeclaredField(name);
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    return null;
  }

  private static String blankToNull(String s) {
    return s == null || s.isEmpty() ? null : s;
  }
}
