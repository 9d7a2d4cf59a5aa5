/*
 * Instruments session classes that serve both JPA and native Hibernate calls. Each declared method
 * named in sessionMethodNames, and initializeCollection if declared, gets a new body that computes
 * an optional entity id and decides whether the session was bootstrapped through JPA. That body
 * then reports the call to ORMCollector, forwards to the copy made by JavassistNames.copyMethod,
 * and calls doneCall in a finally block when registration returned true. process computes the
 * legacy flag and the JPA check once per class. Before Hibernate 5.2 the check reads
 * XrSessionMetadata.isSessionJPA, which SessionInternalGetProcessor fills through setSessionJPA.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.orm.sdk.ORMCollector;
import com.talnolio.xrebel.orm.sdk.XrSessionMetadata;
import com.talnolio.xrebel.JavassistNames;

import java.util.Arrays;
import java.util.HashSet;

/**
 * This processor handles classes that implement both JPA and Hibernate session methods.
 */
public class OrmSessionCallProcessor extends JavassistClassBytecodeProcessor {

  /**
   * Several names appear twice; the HashSet keeps one copy of each. Every overload of a listed
   * name is instrumented.
   */
  private static final HashSet<String> sessionMethodNames = new HashSet<String>(Arrays.asList(
      "flush",
      "getIdentifier",
      "contains",
      "evict",
      "load",
      "replicate",
      "save",
      "saveOrUpdate",
      "update",
      "merge",
      "persist",
      "delete",
      "lock",
      "refresh",
      "clear",
      "get",
      "doWork",
      "doReturningWork",
      "disconnect",
      "reconnect",
      "persist",
      "merge",
      "remove",
      "find",
      "getReference",
      "flush",
      "lock",
      "refresh",
      "clear",
      "detach",
      "contains"
  ));

  private final boolean searchEntityId;

  public OrmSessionCallProcessor(boolean searchEntityId) {
    this.searchEntityId = searchEntityId;
  }

  @Override
  public void process(final ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    final boolean legacyHibernate = HibernateVersionDetector.isLegacyHibernate(pool);
    final String jpaBootstrapExpression;

    if (HibernateVersionDetector.isHibernate52OrLater(pool)) {
      // This text is compiled into the instrumented class, so getFactory() resolves there at run
      // time.
      jpaBootstrapExpression = "getFactory().getSessionFactoryOptions().isJpaBootstrap()";
    } else {
      jpaBootstrapExpression = inject(XrSessionMetadata.class) + ".isSessionJPA($0)";
    }

    for (final CtMethod method : cc.getDeclaredMethods()) {
      if (sessionMethodNames.contains(method.getName())) {
        instrumentMethod(cc, method, legacyHibernate, jpaBootstrapExpression);
      }
    }

    // initializeCollection is not in the name set. It is handled separately because it records the
    // collection's owner and role rather than a method argument.
    instrumentInitializeCollection(cc, legacyHibernate, jpaBootstrapExpression);
  }

  /**
   * Instruments initializeCollection, if the class declares it.
   *
   * @param cc, we know this class would be class/interface that survived the filter, but is the method there...
   * @throws CannotCompileException
   */
  private void instrumentInitializeCollection(CtClass cc, boolean legacyHibernate, String jpaBootstrapExpression)
      throws CannotCompileException {
    try {
      // A class without initializeCollection makes getDeclaredMethod throw NotFoundException. The
      // outer catch swallows it, leaving the class unchanged.
      CtMethod method = cc.getDeclaredMethod("initializeCollection");
      CtMethod noConflict = JavassistNames.copyMethod(method);

      // Under legacy Hibernate getIdentifier receives the session's entity mode; otherwise it
      // receives the session ($0) itself.
      String v = (legacyHibernate ? "getEntityMode()" : "$0");

      // Owner and role are read defensively, so any Throwable leaves them null and registration
      // still happens. With searchEntityId false, no id lookup is emitted and entityId stays null.
      method.setBody("{" +
          "  boolean outer = false;" +
          "  try {" +
          "    String role = null;" +
          "    Object entity = null;" +
          "    try {" +
          "      entity = $1.getOwner();" +
          "      role = $1.getRole();" +
          "    } catch (Throwable e) {}" +
          "    Object entityId = null;" +
          (searchEntityId ? "    if (entity != null) {" +
              "      try {" +
              "        entityId = getEntityPersister(guessEntityName(entity), entity).getIdentifier(entity, " + v + ");" +
              "      } catch (Throwable e) {}" +
              "    }" : "") +
          "    boolean isJpaBootstrap = " + jpaBootstrapExpression + ";" +
          "    outer = " + inject(ORMCollector.class) +
          ".registerJPAOrHibernatePersistentCollectionCall(isJpaBootstrap, $0, \"" + cc.getName() + "\", \"" + method.getName() + "\", $args, entity, entityId, role);" +
          "    " + noConflict.getName() + "($$);" +
          "  } finally {" +
          "    if (outer) { " + inject(ORMCollector.class) + ".doneCall(); }" +
          "  }" +
          "}"
      );
    } catch (NotFoundException e) { /* nothing to do for us */}
  }

  private void instrumentMethod(CtClass cc, CtMethod method, boolean legacyHibernate, String jpaBootstrapExpression) throws CannotCompileException,
      NotFoundException {
    CtMethod noConflict = JavassistNames.copyMethod(method);
    String after = (CtClass.voidType == method.getReturnType() ? noConflict.getName() + "($$); return;" : "return " + noConflict.getName() + "($$);");
    CtClass[] parameterTypes = method.getParameterTypes();

    int idx;

    String entityId = "";
    // For example, load(Class, Serializable) has its Serializable at index 1, which emits entityId
    // = $2;. An explicit id parameter takes precedence over searching an Object argument.
    if ((idx = indexOfParameter("java.io.Serializable", parameterTypes)) > -1) {
      entityId = "entityId = $" + (idx + 1) + ";";
    } else if (searchEntityId && (idx = indexOfParameter("java.lang.Object", parameterTypes)) > -1) {
      String param = "$" + (idx + 1);
      String v = (legacyHibernate ? "getEntityMode()" : "$0");
      entityId = "if (" + param + " != null) {" +
          "  try {" +
          "    entityId = getEntityPersister(guessEntityName(" + param + "), " + param + ").getIdentifier(" + param + ", " + v + ");" +
          "  } catch (Throwable e) {}" +
          "}";
    }

    // isJpaBootstrap is evaluated on every call, before registration, and is passed as the first
    // argument to registerJPAOrHibernateCall.
    method.setBody("{" +
        "  boolean outer = false;" +
        "  try {" +
        "    Object entityId = null;" +
        "    " + entityId +
        "    boolean isJpaBootstrap = " + jpaBootstrapExpression + ";" +
        "    outer = " + inject(ORMCollector.class) + ".registerJPAOrHibernateCall(isJpaBootstrap, $0, \"" + cc.getName() + "\", \"" + method.getName() + "\", $args, entityId);" +
        after +
        "  } finally {" +
        "    if (outer) { " + inject(ORMCollector.class) + ".doneCall(); }" +
        "  }" +
        "}");
  }

  /**
   * Returns the index of the first parameter whose type name exactly equals paramName, or -1 if
   * there is none; subtypes do not match.
   */
  private int indexOfParameter(String paramName, CtClass[] parameterTypes) {
    for (int i = 0; i < parameterTypes.length; i++) {
      if (paramName.equals(parameterTypes[i].getName())) {
        return i;
      }
    }
    return -1;
  }

}
