package com.talnolio.xrebel.orm;

import com.talnolio.xrebel.JavassistNames;

import java.util.HashSet;
import java.util.Set;

/**
 * Finds the ORM interface (Session, EntityManager, Query …) that an ORM implementation class
 * stands for, so a call on a provider class is shown under the interface name.
 */
public final class OrmClassResolver {

  /**
   * Interfaces are compared by name, so a match does not depend on which class loader loaded them.
   */
  private static final Set<String> KNOWN_INTERFACES = new HashSet<String>();

  static {
    KNOWN_INTERFACES.add("javax.persistence.EntityManager");
    KNOWN_INTERFACES.add("javax.persistence.EntityTransaction");
    KNOWN_INTERFACES.add("javax.persistence.StoredProcedureQuery");
    KNOWN_INTERFACES.add(JavassistNames.dotJoin("org.hibernate", "Session"));
    KNOWN_INTERFACES.add(JavassistNames.dotJoin("org.hibernate", "StatelessSession"));
    KNOWN_INTERFACES.add(JavassistNames.dotJoin("org.hibernate", "Query"));
    KNOWN_INTERFACES.add(JavassistNames.dotJoin("org.hibernate", "Criteria"));
    KNOWN_INTERFACES.add(JavassistNames.dotJoin("org.hibernate", "procedure.ProcedureCall"));
    // Nested interfaces use the '$' binary name, as Class.getName returns it.
    KNOWN_INTERFACES.add(JavassistNames.dotJoin("org.hibernate", "Session$LockRequest"));
  }

  private OrmClassResolver() {
  }

  /**
   * Searches the class's interfaces and their super-interfaces first, then the superclass; the
   * first known interface wins, null when none matches.
   */
  public static Class<?> resolve(Class<?> clazz) {
    // Ends the recursion. An interface's getSuperclass is null, and a class chain stops at Object.
    if (clazz == null || clazz == Object.class) {
      return null;
    }
    // Depth first: a known interface found deep under an earlier interface wins over a later,
    // directly implemented one.
    for (Class<?> iface : clazz.getInterfaces()) {
      if (KNOWN_INTERFACES.contains(iface.getName())) {
        return iface;
      }
      Class<?> found = resolve(iface);
      if (found != null) {
        return found;
      }
    }
    // The superclass is searched only after every interface.
    return resolve(clazz.getSuperclass());
  }
}
