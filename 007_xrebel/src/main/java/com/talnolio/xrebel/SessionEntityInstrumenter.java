/*
 * Instruments a session class in two parts. Every declared method named in sessionMethodNames gets
 * a body that may take an entity id from its arguments, reports the call through
 * registerHibernateCall and delegates to a copy of the original. Separately, an
 * initializeCollection method, if declared, is rewritten to report the collection owner, the role
 * and optionally the owner's id through registerHibernatePersistentCollectionCall. In both parts
 * doneCall runs in a finally block only when registration returned true. The legacy Hibernate
 * check decides the second argument given to getIdentifier.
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

public class SessionEntityInstrumenter extends AbstractBytecodeTransformer {

  /**
   * Matched by simple name, so all overloads with these names are rewritten.
   */
  private static final HashSet<String> sessionMethodNames = new HashSet<String>(Arrays.asList(new String[] {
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
      "reconnect"
  }));

  private final boolean guessEntity;

  public SessionEntityInstrumenter(boolean guessEntity) {
    this.guessEntity = guessEntity;
  }

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws CannotCompileException, NotFoundException {

    // Checked once per class and used by both parts below.
    boolean oldHibernate = HibernateVersionDetector.isLegacyHibernate(cp);

    for (CtMethod m : cc.getDeclaredMethods()) {
      if (sessionMethodNames.contains(m.getName())) {
        instrumentMethod(cc, m, oldHibernate);
      }
    }

    // A class without initializeCollection keeps only the changes from the loop above.
    try {
      CtMethod m = cc.getDeclaredMethod("initializeCollection");

      CtMethod copy = JavassistNames.copyMethod(m);
      // Legacy Hibernate gets the entity mode from the instrumented class's getEntityMode(); newer
      // versions receive the instance itself.
      String entityMode = oldHibernate ? "getEntityMode()" : "$0";

      // Owner and role are read from the first argument, and a failure leaves the values not yet
      // set as null. The id lookup is generated only when guessEntity is true, and runs only for a
      // non-null owner.
      m.setBody("{" +
          "  boolean outer = false;" +
          "  try {" +
          "    String role = null;" +
          "    Object entity = null;" +
          "    try {" +
          "      entity = $1.getOwner();" + // get collection role and issuer object
          "      role = $1.getRole();" +
          "    } catch (Throwable e) {}" +
          "    Object entityId = null;" +
          (!guessEntity ? "" :
              ("    if (entity != null) {" +
              "      try {" +
              "        entityId = getEntityPersister(guessEntityName(entity), entity).getIdentifier(entity, " + entityMode + ");" +
              "      } catch (Throwable e) {}" +
              "    }"
              )
          ) +
          "    outer = " + com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor.inject(ORMCollector.class) + ".registerHibernatePersistentCollectionCall($0, \"" + cc.getName() + "\", \"" + m.getName() + "\", $args, entity, entityId, role);" +
          "    " + copy.getName() + "($$);" +
          "  } finally {" +
          "    if (outer) { " + com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor.inject(ORMCollector.class) + ".doneCall(); }" +
          "  }" +
          "}"
      );
    } catch (NotFoundException e) {
      // ignore
    }
  }

  private void instrumentMethod(CtClass cc, CtMethod m, boolean oldHibernate) throws CannotCompileException, NotFoundException {
    CtMethod copy = JavassistNames.copyMethod(m);

    String callCode;
    if (CtClass.voidType == m.getReturnType()) {
      callCode = copy.getName() + "($$); return;";
    } else {
      callCode = "return " + copy.getName() + "($$);";
    }

    CtClass[] targetParams = m.getParameterTypes();
    // $ numbering starts at 1, so a Serializable at index 0 gives "entityId = $1;". Such a
    // parameter wins over guessing from an Object parameter.
    int idParamIndex = indexOfParam("java.io.Serializable", targetParams);
    int entityParamIndex = indexOfParam("java.lang.Object", targetParams);
    final String logEntityIdCode;
    if (idParamIndex > -1) {
      logEntityIdCode = "entityId = $" + (idParamIndex + 1) + ";";
    } else if (guessEntity && entityParamIndex > -1) {
      String entityParameter = "$" + (entityParamIndex + 1);
      String entityMode = oldHibernate ? "getEntityMode()" : "$0";
      // Lookup failures are swallowed, leaving entityId null; the helpers resolve against the
      // instrumented class.
      logEntityIdCode =
          "if (" + entityParameter + " != null) {" +
              "  try {" +
              "    entityId = getEntityPersister(guessEntityName(" + entityParameter + "), " + entityParameter + ").getIdentifier(" + entityParameter + ", " + entityMode + ");" +
              "  } catch (Throwable e) {}" + // prevent real methods from breaking
              "}";
    } else {
      logEntityIdCode = "";
    }

    // outer stays false if registerHibernateCall throws, which skips doneCall. Once registration
    // returns true, doneCall runs even when the copy throws.
    m.setBody("{" +
        "  boolean outer = false;" +
        "  try {" +
        "    Object entityId = null;" +
        "    " + logEntityIdCode +
        "    outer = " + com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor.inject(ORMCollector.class) + ".registerHibernateCall($0, \"" + cc.getName() + "\", \"" + m.getName() + "\", $args, entityId);" +
        callCode +
        "  } finally {" +
        "    if (outer) { " + com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor.inject(ORMCollector.class) + ".doneCall(); }" +
        "  }" +
        "}"
    );
  }

  /**
   * Returns the first parameter whose type name matches exactly, or -1; subtypes do not match.
   */
  private int indexOfParam(String paramName, CtClass[] targetParams) {
    for (int i = 0; i < targetParams.length; i++) {
      if (paramName.equals(targetParams[i].getName())) {
        return i;
      }
    }
    return -1;
  }
}
