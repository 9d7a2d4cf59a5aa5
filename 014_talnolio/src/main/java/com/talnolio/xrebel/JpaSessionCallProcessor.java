/*
 * Wraps JPA session methods such as persist, merge, find and flush declared by the processed
 * class, so each call registers with ORMCollector.registerJPACall and, when that returned true,
 * ends with doneCall. process first picks the Hibernate SessionImplementor class name that the
 * pool can load. It also asks HibernateVersionDetector whether Hibernate is legacy. Both results
 * go into the source text that instrumentMethod injects for every matching method.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.orm.sdk.ORMCollector;
import com.talnolio.xrebel.JavassistNames;

import java.util.Arrays;
import java.util.HashSet;

public class JpaSessionCallProcessor extends JavassistClassBytecodeProcessor {
  private static final HashSet<String> sessionMethodNames = new HashSet<String>(Arrays.asList("persist", "merge", "remove", "find", "getReference", "flush", "lock", "refresh", "clear", "detach", "contains"));
  /**
   * These are the methods whose first argument is an entity. Only these, and only with
   * searchEntityId, get an id lookup, so find, getReference, flush and clear always register a
   * null id.
   */
  private static final HashSet<String> entityIdMethodNames = new HashSet<String>(Arrays.asList("persist", "merge", "remove", "lock", "refresh", "detach", "contains"));

  private final boolean searchEntityId;

  public JpaSessionCallProcessor(boolean searchEntityId) {
    this.searchEntityId = searchEntityId;
  }

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    String sessionImplementor;
    try {
      // Only the lookup's success matters: the loaded class is discarded, and a NotFoundException
      // selects the engine.spi name instead.
      pool.get(JavassistNames.dotJoin("org.hibernate", "engine.SessionImplementor"));
      sessionImplementor = JavassistNames.dotJoin("org.hibernate", "engine.SessionImplementor");
    } catch (NotFoundException e) {
      // Fall back to the SessionImplementor in the engine.spi package
      sessionImplementor = JavassistNames.dotJoin("org.hibernate", "engine.spi.SessionImplementor");
    }

    final boolean legacyHibernate = HibernateVersionDetector.isLegacyHibernate(pool);

    for (CtMethod method : cc.getDeclaredMethods()) {
      if (sessionMethodNames.contains(method.getName())) {
        instrumentMethod(cc, method, sessionImplementor, legacyHibernate);
      }
    }
  }

  private void instrumentMethod(CtClass cc, CtMethod method, String sessionImplementor, boolean legacy) throws CannotCompileException, NotFoundException {
    CtMethod noConflict = JavassistNames.copyMethod(method);
    String after = (CtClass.voidType == method.getReturnType() ? noConflict.getName() + "($$); return;" : "return " + noConflict.getName() + "($$);");

    String entityId = "";
    if (searchEntityId && entityIdMethodNames.contains(method.getName())) {
      // Under legacy Hibernate the second getIdentifier argument is sessImpl.getEntityMode();
      // otherwise it is sessImpl itself.
      String v = (legacy ? "sessImpl.getEntityMode()" : "sessImpl");
      // getSession() is cast to the chosen SessionImplementor. A null $1, a failed cast or any
      // other Throwable leaves entityId null, and the call still proceeds.
      entityId = "if ($1 != null) {" +
          "  try {" +
          "    " + sessionImplementor + " sessImpl = (" + sessionImplementor + ") getSession();" +
          "    entityId = sessImpl.getEntityPersister(sessImpl.guessEntityName($1), $1).getIdentifier($1, " + v + ");" +
          "  } catch (Throwable e) {}" +
          "}";
    }

    method.setBody("{" +
        "  boolean outer = false;" +
        "  try {" +
        "    Object entityId = null;" +
        "    " + entityId +
        "    outer = " + inject(ORMCollector.class) + ".registerJPACall($0, \"" + cc.getName() + "\", \"" + method.getName() + "\", $args, entityId);" +
        after +
        "  } finally {" +
        "    if (outer) { " + inject(ORMCollector.class) + ".doneCall(); }" +
        "  }" +
        "}");
  }
}
