/*
 * Rewrites each declared method of the transformed class whose name is in a fixed set of JPA
 * execution names. The original body moves to a copied method, and the original method becomes a
 * wrapper that registers the call with the ORM collector, delegates to the copy and closes the
 * call afterwards.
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

/**
 * Wraps JPA query execution methods so that each call is registered as a procedure call.
 */
public class JpaCallInstrumenter extends AbstractBytecodeTransformer {

  /**
   * Matched by simple name only, so every overload with one of these names is wrapped.
   */
  private static final HashSet<String>
    JPA_METHOD_NAMES = new HashSet<String>(Arrays.asList(
      "getResultList",
      "getSingleResult",
      "internalExecuteUpdate",
      "executeUpdate",
      "execute",
      "hasMoreResults",
      "getUpdateCount"
    ));

  @Override
  public void process(ClassPool pool, final ClassLoader loader, final CtClass ct) throws CannotCompileException, NotFoundException {
    for (CtMethod m : ct.getDeclaredMethods()) {
      if (!JPA_METHOD_NAMES.contains(m.getName())) continue;
      wrapJpaMethod(ct, m);
    }
  }

  private void wrapJpaMethod(CtClass ct, CtMethod m) throws NotFoundException, CannotCompileException {
    CtMethod orig = JavassistNames.copyMethod(m);
    String body1;
    // A void method has no result to return, so it calls the copy and returns plainly; any other
    // method returns the copy's value.
    if (CtClass.voidType == m.getReturnType()) {
      body1 = orig.getName() +"($$); return;";
    } else {
      body1 = "return " + orig.getName() + "($$);";
    }

    // outer starts false, so doneCall runs only when registerJPAProcedureCall returned true; if
    // registration throws, nothing is closed. The body also reads
    // procedureCall.getProcedureName(), so it compiles only where the target class has such a
    // member.
    m.setBody(
      "{" +
      "  boolean outer = false;" +
      "  try {" +
      "    outer = " + com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor.inject(ORMCollector.class) + "." +
      "        registerJPAProcedureCall($0, \"" + ct.getName() + "\", \"" + m.getName() + "\", $args, procedureCall.getProcedureName());" +
      body1 +
      "  } finally {" +
      "    if (outer) { " +
          com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor.inject(ORMCollector.class) + ".doneCall(); " +
      "}" +
      "  }" +
      "}"
    );
  }

}
