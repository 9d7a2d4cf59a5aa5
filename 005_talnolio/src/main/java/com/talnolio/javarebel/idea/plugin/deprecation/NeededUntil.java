package com.talnolio.javarebel.idea.plugin.deprecation;

import java.lang.annotation.Documented;

/**
 * Denotes that something is needed for <b>all versions up to (not including) the given</b> IntelliJIDEA version (ordered by build number)
 */
@Documented
public @interface NeededUntil {
  /**
   * @return the first version where the marked object is NOT needed
   */
  TestedIntelliJVersions version();

  /**
   * Additional comment i.e. about an alternative solution
   *
   * @return additional comment or empty string
   */
  String comment() default "";
}
