// Stand-in for the crawler host's API: the schema annotations that connector config classes use.
package com.ixsadex.apollo.pipeline.schema;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The annotations read by {@link SchemaGenerator}. An empty string means "unset". */
public final class Annotations {

  private Annotations() {}

  /** Type, title and description of a schema's top node. */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface Schema {
    String type() default "";
    String title() default "";
    String description() default "";
  }

  /** A field that becomes a property; name defaults to the field name. */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface SchemaProperty {
    String name() default "";
    String title() default "";
    String description() default "";
    String defaultValue() default "";
    boolean required() default false;
    String[] hints() default {};
  }

  /** The property's definition is that of the field of the same name in clazz. */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface SchemaPropertyRef {
    Class<?> clazz();
  }

  /** Changes a child property (by property name) of the annotated class's node. */
  @Retention(RetentionPolicy.RUNTIME)
  @Target({})
  public @interface SchemaPropertyOverride {
    String field();
    String defaultValue() default "";
    String description() default "";
    boolean required() default false;
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface SchemaPropertyOverrides {
    SchemaPropertyOverride[] values();
  }

  /** A display group: a label and the property names it holds. */
  @Retention(RetentionPolicy.RUNTIME)
  @Target({})
  public @interface SchemaPropertyGroup {
    String label();
    String[] properties();
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface SchemaPropertyGroups {
    SchemaPropertyGroup[] value();
  }

  /** Marks a field as an integer property. */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface IntegerProperty {
  }
}
