/*
 * Wraps each declared method whose name is in jpaMethodNames so that calls are reported through
 * ORMCollector.registerJPACall and closed with doneCall. process first picks the
 * SessionImplementor class name the generated code will cast to. It also asks
 * HibernateVersionDetector whether the Hibernate in the class pool is legacy, and passes both
 * results to instrumentMethod for every match. The new body may derive an entity id from the first
 * argument, registers the call, then delegates to a copy of the original method.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.orm.sdk.ORMCollector;

import java.util.Arrays;
import java.util.HashSet;

public class JpaSessionInstrumenter extends AbstractBytecodeTransformer {

  private static final HashSet<String> jpaMethodNames = new HashSet<String>(Arrays.asList(new String[] {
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
  }));

  /**
   * Only these names get entity id guessing, and only from the first argument; find, getReference,
   * flush and clear are reported with a null id.
   */
  private static final HashSet<String> jpaMutatingMethodNames = new HashSet<String>(Arrays.asList(new String[] {
      "persist",
      "merge",
      "remove",
      "lock",
      "refresh",
      "detach",
      "contains"
  }));

  private final boolean guessEntity;

  public JpaSessionInstrumenter(boolean guessEntity) {
    this.guessEntity = guessEntity;
  }

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws CannotCompileException, NotFoundException {

    String SESSION_IMPL; // SessionImplementor is looked up in engine first, then in engine.spi
    // cp.get throws NotFoundException when the class is absent from the pool, which selects the
    // spi name; that name is then used without a lookup of its own.
    try {
      cp.get(JavassistNames.dotJoin("org.hibernate", "engine.SessionImplementor"));
      SESSION_IMPL = JavassistNames.dotJoin("org.hibernate", "engine.SessionImplementor");
    } catch (NotFoundException e) {
      SESSION_IMPL = JavassistNames.dotJoin("org.hibernate", "engine.spi.SessionImplementor");
    }

    // Computed once per class and shared by all instrumented methods.
    boolean oldHibernate = HibernateVersionDetector.isLegacyHibernate(cp);

    for (CtMethod m : cc.getDeclaredMethods()) {
      if (jpaMethodNames.contains(m.getName())) {
        instrumentMethod(cc, m, SESSION_IMPL, oldHibernate);
      }
    }
  }

  private void instrumentMethod(CtClass cc, CtMethod m, String SESSION_IMPL, boolean oldHibernate) throws CannotCompileException, NotFoundException {
    CtMethod copy = JavassistNames.copyMethod(m);

    String callCode;
    if (CtClass.voidType == m.getReturnType()) {
      callCode = copy.getName() + "($$); return;";
    } else {
      callCode = "return " + copy.getName() + "($$);";
    }

    final String logEntityIdCode;
    if (guessEntity && jpaMutatingMethodNames.contains(m.getName())) {
      // On legacy Hibernate getIdentifier receives the session's entity mode; otherwise it
      // receives the session implementor itself.
      String sessionGetter = oldHibernate ? "sessImpl.getEntityMode()" : "sessImpl";
      // The generated code casts the instrumented class's getSession() result to the chosen
      // implementor type. A failing cast or lookup is caught, which leaves entityId null.
      logEntityIdCode =
          "if ($1 != null) {" +
              "  try {" +
              "    " + SESSION_IMPL + " sessImpl = (" + SESSION_IMPL + ") getSession();" +
              "    entityId = sessImpl.getEntityPersister(sessImpl.guessEntityName($1), $1).getIdentifier($1, " + sessionGetter + ");" +
              "  } catch (Throwable e) {}" + // prevent real methods from breaking
              "}";
    } else {
      logEntityIdCode = "";
    }

    // doneCall runs only after registerJPACall returned true, and then also when the copy throws;
    // a throwing registration leaves outer false.
    m.setBody("{" +
        "  boolean outer = false;" +
        "  try {" +
        "    Object entityId = null;" +
        "    " + logEntityIdCode +
        "    outer = " + com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor.inject(ORMCollector.class) + ".registerJPACall($0, \"" + cc.getName() + "\", \"" + m.getName() + "\", $args, entityId);" +
        callCode +
        "  } finally {" +
        "    if (outer) { " + com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor.inject(ORMCollector.class) + ".doneCall(); }" +
        "  }" +
        "}"
    );
  }

}
