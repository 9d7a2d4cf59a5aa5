package com.talnolio.xrebel.cbp;

import com.talnolio.xrebel.util.ClassHierarchyBuilder;
import com.talnolio.xrebel.JavassistNames;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JdbcWrapperNames {
  
  /**
   * Prefixes are slash-separated JVM internal names, so only names in "a/b/C" form can match; a
   * dotted name never matches any entry.
   */
  private static final String[] wrapperPrefixes = {
      "com/sun/proxy/$Proxy",
      "$Proxy",
      JavassistNames.slashJoin("com/ibm", "ws/rsadapter/jdbc/WSJdbc"),
      JavassistNames.slashJoin("org/apache", "commons/dbcp2/"),
      JavassistNames.slashJoin("org/apache", "commons/dbcp/"),
      JavassistNames.slashJoin("com/mchange", "v2/c3p0/"),
      JavassistNames.slashJoin("net/sf", "log4jdbc/"),
      JavassistNames.slashJoin("org/jboss", "resource/adapter/jdbc/"),
      JavassistNames.slashJoin("com/sun", "gjc/spi/jdbc40/"),
      JavassistNames.slashJoin("org/apache", "tomcat/dbcp/dbcp/"),
      JavassistNames.slashJoin("org/ofbiz", "core/entity/jdbc/interceptors/")
  };
  
  /**
   * Create a {@link ClassHierarchyBuilder} from the names of the given {@code classes} and the extra {@code names}.
   */
  public static ClassHierarchyBuilder createNameList(Class<?>[] classes, String[] names) {
    List<String> list = new ArrayList<String>();
    for (Class<?> clazz : classes) {
      list.add(clazz.getName());
    }

    // Extra names follow the class names; duplicates are kept as they are.
    Collections.addAll(list, names);

    return new ClassHierarchyBuilder(list);
  }
  
  /**
   * Check if a class name starts with the prefix of a known JDBC wrapper implementation.
   */
  public static boolean isJdbcWrapper(String className) {
    // A null name is never treated as a wrapper.
    if (className != null) {
      for (String prefix : wrapperPrefixes) {
        // Prefix test only, so every class in these packages counts, and "$Proxy" also matches any
        // unpackaged class whose name begins with it.
        if (className.startsWith(prefix)) {
          return true;
        }
      }
    }
    return false;
  }
  
}
