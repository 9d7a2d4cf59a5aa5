/*
 * Wraps each declared getOutputs method so the ORM collector records a procedure call, passing the
 * receiver, class name, method name, arguments and the result of the receiver's getProcedureName.
 * The original body moves into a copy; the wrapper delegates to it and ends the call in finally.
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

public class HibernateProcedureWrapper extends AbstractBytecodeTransformer {

  private static final HashSet<String> wrappedMethodNames = new HashSet<String>(Arrays.asList(
    "getOutputs"
  ));

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    for (CtMethod method : cc.getDeclaredMethods()) {
      if (wrappedMethodNames.contains(method.getName())) {
        wrapProcedureMethod(cc, method);
      }
    }
  }

  private void wrapProcedureMethod(CtClass cc, CtMethod orig) throws CannotCompileException, NotFoundException {
    CtMethod copy = JavassistNames.copyMethod(orig);
    String callCode;
    // void is handled apart because a void method cannot return the copy's result.
    if (CtClass.voidType == orig.getReturnType()) {
      callCode = copy.getName() + "($$); return;";
    } else {
      callCode = "return " + copy.getName() + "($$);";
    }
    // getProcedureName is evaluated before the copy runs. doneCall follows only when registration
    // returned true, including when the copy throws.
    orig.setBody("{" +
      "  boolean outer = false;" +
      "  try {" +
      "    outer = " + com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor.inject(ORMCollector.class) +
      ".registerHibernateProcedureCall($0, \"" + cc.getName() + "\", \"" + orig.getName() + "\", " + "$args, getProcedureName());" +
      callCode +
      "  } finally {" +
      "    if (outer) { " + com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor.inject(ORMCollector.class) + ".doneCall(); }" +
      "  }" +
      "}");
  }

}
