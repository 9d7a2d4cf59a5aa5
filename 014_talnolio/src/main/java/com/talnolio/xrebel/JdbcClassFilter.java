/*
 * Supplies the name filters used by the JDBC transformers: a prefix list of proxy and pool-wrapper
 * classes to exclude, and a helper that builds a ClassHierarchyBuilder from interfaces plus extra
 * class names.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.util.ClassHierarchyBuilder;
import com.talnolio.xrebel.JavassistNames;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JdbcClassFilter {

  /**
   * Proxy class name prefixes which need to be excluded from patching.
   */
  private static final String[]   proxyClassPrefixes = {
    // Proxy class names
    "com/sun/proxy/$Proxy",
    "$Proxy",

    // Classes which should not registered
    JavassistNames.slashJoin("com/ibm", "ws/rsadapter/jdbc/WSJdbc"),
    JavassistNames.slashJoin("org/apache", "commons/dbcp2/"),
    JavassistNames.slashJoin("org/apache", "commons/dbcp/"),
    JavassistNames.slashJoin("org/apache", "openjpa/jdbc"),
    JavassistNames.slashJoin("org/apache", "openjpa/lib/jdbc"),
    JavassistNames.slashJoin("com/mchange", "v2/c3p0/"),
    JavassistNames.slashJoin("net/sf", "log4jdbc/"),
    JavassistNames.slashJoin("org/jboss", "resource/adapter/jdbc/"),
    JavassistNames.slashJoin("com/sun", "gjc/spi/jdbc40/"),
    JavassistNames.slashJoin("org/apache", "tomcat/dbcp/dbcp/"),
    JavassistNames.slashJoin("org/ofbiz", "core/entity/jdbc/interceptors/"),
    JavassistNames.slashJoin("bitronix/tm", "resource/jdbc/proxy/"),
    JavassistNames.slashJoin("railo/runtime", "db/driver/ConnectionProxy"),
    JavassistNames.slashJoin("railo/runtime", "db/driver/StatementProxy"),
    JavassistNames.slashJoin("railo/runtime", "db/driver/PreparedStatementProxy")
  };

  /**
   * Interface names are added first in their getName dot form, followed by the given class names
   * exactly as passed, with no conversion.
   */
  public static ClassHierarchyBuilder buildHierarchy(Class<?>[] ifaces, String[] classes) {
    List<String> targets = new ArrayList<String>();
    for (Class<?> iface : ifaces) {
      targets.add(iface.getName());
    }
    Collections.addAll(targets, classes);
    return new ClassHierarchyBuilder(targets);
  }

  /**
   * A null name is not treated as a proxy; otherwise the first matching prefix returns true.
   */
  public static boolean isProxyClass(String className) {
    if (className == null) {
      return false;
    }
    for (String prefix : proxyClassPrefixes) {
      if (className.startsWith(prefix)) {
        return true;
      }
    }
    return false;
  }
}
