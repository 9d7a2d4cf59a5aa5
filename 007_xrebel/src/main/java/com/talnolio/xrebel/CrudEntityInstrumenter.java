/*
 * Rewrites the bodies of methods named insert, update, delete, get and refresh so each call is
 * reported to ORMCollector before the original logic runs. process walks the class's declared
 * methods and hands each match to instrumentMethod. instrumentMethod builds Javassist source text
 * around the copy made by JavassistNames.copyMethod. The new body may find an entity id among the
 * arguments, registers the call through registerHibernateCall, then calls the copy with the same
 * arguments. In a finally block it calls doneCall when registration returned true.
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

public class CrudEntityInstrumenter extends AbstractBytecodeTransformer {

  /**
   * Matching is by simple name only, so every overload with one of these names is rewritten.
   */
  private static final HashSet<String> crudMethodNames = new HashSet<String>(Arrays.asList(new String[] {
      "insert",
      "update",
      "delete",
      "get",
      "refresh"
  }));

  /**
   * When true and no Serializable parameter exists, the id may be derived from an Object
   * parameter.
   */
  private final boolean guessEntity;

  public CrudEntityInstrumenter(boolean guessEntity) {
    this.guessEntity = guessEntity;
  }

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws CannotCompileException, NotFoundException {
    for (CtMethod m : cc.getDeclaredMethods()) {
      if (crudMethodNames.contains(m.getName())) {
        instrumentMethod(cc, m);
      }
    }
  }

  private void instrumentMethod(CtClass cc, CtMethod m) throws CannotCompileException, NotFoundException {
    CtMethod copy = JavassistNames.copyMethod(m);

    String callCode;
    // Void methods need a bare call followed by return; the others return the copy's result, so
    // the body fits the method's return type.
    if (CtClass.voidType == m.getReturnType()) {
      callCode = copy.getName() + "($$); return;";
    } else {
      callCode = "return " + copy.getName() + "($$);";
    }

    CtClass[] targetParams = m.getParameterTypes();
    // Javassist numbers parameters from $1, so index i becomes $(i+1). For parameters (String,
    // Serializable) the index is 1, and the code reads "entityId = $2;". An exact Serializable
    // parameter wins over guessing.
    int idParamIndex = indexOfParam("java.io.Serializable", targetParams);
    int entityParamIndex = indexOfParam("java.lang.Object", targetParams);
    final String logEntityIdCode;
    if (idParamIndex > -1) {
      logEntityIdCode = "entityId = $" + (idParamIndex + 1) + ";";
    } else if (guessEntity && entityParamIndex > -1) {
      String entityParameter = "$" + (entityParamIndex + 1);
      // getEntityPersister and guessEntityName are called unqualified, so they resolve against the
      // instrumented class, and $0 (the instance) is passed to getIdentifier. Any failure leaves
      // entityId null.
      logEntityIdCode =
          "if (" + entityParameter + " != null) {" +
              "  try {" +
              "    entityId = getEntityPersister(guessEntityName(" + entityParameter + "), " + entityParameter + ").getIdentifier(" + entityParameter + ", $0);" +
              "  } catch (Throwable e) {}" + // prevent real methods from breaking
              "}";
    } else {
      logEntityIdCode = "";
    }

    // outer starts false, so if registerHibernateCall itself throws, doneCall is skipped. Once
    // registration returns true, doneCall runs even when the copy throws.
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
   * Returns the index of the first parameter whose type name equals paramName exactly, or -1;
   * subtypes of that type do not match.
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
