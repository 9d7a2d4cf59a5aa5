/*
 * Rewrites every declared method named list, uniqueResult or scroll so the ORM collector is told
 * when a Hibernate call begins and ends. process matches by name alone, so every overload is
 * wrapped. wrapCallMethod moves the original body into a copy made by JavassistNames.copyMethod,
 * then replaces the original body with a wrapper that calls the copy.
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

/** Wraps hibernate calls with information about start and end. */
public class HibernateCallWrapper extends AbstractBytecodeTransformer {

  private static final HashSet<String> wrappedMethodNames = new HashSet<String>(Arrays.asList(
    "list", "uniqueResult", "scroll"
  ));

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass clazz) throws CannotCompileException, NotFoundException {
    for (CtMethod method : clazz.getDeclaredMethods()) {
      if (wrappedMethodNames.contains(method.getName())) {
        wrapCallMethod(clazz, method);
      }
    }
  }

  private void wrapCallMethod(CtClass clazz, CtMethod method) throws CannotCompileException, NotFoundException {
    CtMethod callOrig = JavassistNames.copyMethod(method);
    String callCode;
    // A void method needs the copy called and then a bare return, since returning a value from it
    // would not compile.
    if (CtClass.voidType == method.getReturnType()) {
      callCode = callOrig.getName() + "($$); return;";
    } else {
      callCode = "return " + callOrig.getName() + "($$);";
    }
    // outer starts false so that a throw from registerHibernateCall skips doneCall; doneCall runs
    // only when registration returned true.
    method.setBody("{" +
      "  boolean outer = false;" +
      "  try {" +
      "    outer = " + com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor.inject(ORMCollector.class) +
      ".registerHibernateCall($0, \"" + clazz.getName() + "\", \"" + method.getName() + "\", " + "$args, null);" +
      callCode +
      "  } finally {" +
      "    if (outer) { " + com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor.inject(ORMCollector.class) + ".doneCall(); }" +
      "  }" +
      "}");
  }

}
