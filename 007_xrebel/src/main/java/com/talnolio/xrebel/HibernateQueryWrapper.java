/*
 * Wraps each declared method named list, uniqueResult, scroll, iterate or executeUpdate so the ORM
 * collector records the Hibernate call with its receiver, class name, method name and arguments.
 * Matching is by name only, so every overload is wrapped. The original body moves into a copy made
 * by JavassistNames.copyMethod, and the new body calls it.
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

public class HibernateQueryWrapper extends AbstractBytecodeTransformer {

  private static final HashSet<String> wrappedMethodNames = new HashSet<String>(Arrays.asList(
    "list", "uniqueResult", "scroll", "iterate", "executeUpdate"
  ));

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass clazz) throws CannotCompileException, NotFoundException {
    for (CtMethod method : clazz.getDeclaredMethods()) {
      if (wrappedMethodNames.contains(method.getName())) {
        wrapQueryCallMethod(clazz, method);
      }
    }
  }

  private void wrapQueryCallMethod(CtClass clazz, CtMethod orig) throws NotFoundException, CannotCompileException {
    CtMethod copy = JavassistNames.copyMethod(orig);
    String callCode;
    // A void method calls the copy and then returns, since returning a value from it would not
    // compile.
    if (CtClass.voidType == orig.getReturnType()) {
      callCode = copy.getName() + "($$); return;";
    } else {
      callCode = "return " + copy.getName() + "($$);";
    }
    // outer guards doneCall, which runs in finally only when registration returned true.
    orig.setBody("{" +
      "  boolean outer = false;" +
      "  try {" +
      "    outer = " + com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor.inject(ORMCollector.class) +
      ".registerHibernateCall($0, \"" + clazz.getName() + "\", \"" + orig.getName() + "\", $args, null);" +
      callCode +
      "  } finally {" +
      "    if (outer) { " + com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor.inject(ORMCollector.class) + ".doneCall(); }" +
      "  }" +
      "}");
  }
}
