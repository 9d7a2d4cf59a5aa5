/*
 * Holds the class-name prefixes used to recognize JDBC wrapper and proxy classes, and builds a
 * ClassHierarchyBuilder from JDBC interface names plus extra candidate names.
 */
package com.talnolio.xrebel.cbp;

import com.talnolio.xrebel.JavassistNames;
import com.talnolio.xrebel.util.ClassHierarchyBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JdbcWrapperFilter {

  /**
   * Prefixes are matched by startsWith on the raw name, so they only hit names written in the same
   * form; com/sun/proxy/$Proxy12 and $Proxy7 both match.
   */
  private static final String[] jdbcWrapperPrefixes = new String[] {
      "com/sun/proxy/$Proxy",
      "$Proxy",
      JavassistNames.slashJoin("com/ibm",        "ws/rsadapter/jdbc/WSJdbc"),
      JavassistNames.slashJoin("org/apache",     "commons/dbcp2/"),
      JavassistNames.slashJoin("org/apache",     "commons/dbcp/"),
      JavassistNames.slashJoin("org/apache",     "openjpa/jdbc"),
      JavassistNames.slashJoin("org/apache",     "openjpa/lib/jdbc"),
      JavassistNames.slashJoin("com/mchange",    "v2/c3p0/"),
      JavassistNames.slashJoin("net/sf",         "log4jdbc/"),
      JavassistNames.slashJoin("org/jboss",      "resource/adapter/jdbc/"),
      JavassistNames.slashJoin("com/sun",        "gjc/spi/jdbc40/"),
      JavassistNames.slashJoin("org/apache",     "tomcat/dbcp/dbcp/"),
      JavassistNames.slashJoin("org/ofbiz",      "core/entity/jdbc/interceptors/")
  };

  /**
   * Interface names come first in array order, followed by the candidates in theirs; duplicates
   * are kept.
   */
  public static ClassHierarchyBuilder combineNames(Class<?>[] jdbcInterfaces, String[] jdbcWrapperCandidates) {
    List<String> combinedNames = new ArrayList<String>();

    for (Class<?> jdbcInterface: jdbcInterfaces) {
      combinedNames.add(jdbcInterface.getName());
    }
    Collections.addAll(combinedNames, jdbcWrapperCandidates);

    return new ClassHierarchyBuilder(combinedNames);
  }

  public static boolean isJdbcWrapper(String className) {
    // A null name is treated as not a wrapper.
    if (className == null) return false;
    for (String candidate: jdbcWrapperPrefixes) {
      if (className.startsWith(candidate)) return true;
    }
    return false;
  }
}
