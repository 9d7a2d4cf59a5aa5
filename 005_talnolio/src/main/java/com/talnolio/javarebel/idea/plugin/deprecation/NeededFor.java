package com.talnolio.javarebel.idea.plugin.deprecation;

import java.lang.annotation.Documented;
import java.lang.annotation.Repeatable;

/**
 * Denotes that something is needed for one or more IntellijIDEA versions
 */
@Documented
@Repeatable(NeededFor.Multiple.class)
public @interface NeededFor {
  /**
   * Lists the versions that need the annotated element; the annotation can repeat through
   * Multiple.
   */
  TestedIntelliJVersions[] versions();

  String comment() default "";

  @Documented
  @interface Multiple {
    NeededFor[] value();
  }
}
