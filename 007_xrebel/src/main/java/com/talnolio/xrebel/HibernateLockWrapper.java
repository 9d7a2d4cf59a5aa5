/*
 * Wraps each declared method named lock so the ORM collector registers the call with its receiver,
 * class name, method name and arguments before the original runs, and finishes it in finally. The
 * original body moves into a copy. The wrapper calls the copy and returns its result, or just
 * returns for void.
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

public class HibernateLockWrapper extends AbstractBytecodeTransformer {

  private static final HashSet<String> wrappedMethodNames = new HashSet<String>(Arrays.asList(
    "lock"
  ));

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass clazz) throws CannotCompileException, NotFoundException {
    for (CtMethod method : clazz.getDeclaredMethods()) {
      if (wrappedMethodNames.contains(method.getName())) {
        wrapLockMethod(clazz, method);
      }
    }
  }

  /**
   * A NotFoundException, such as getReturnType failing to resolve the return type, makes this
   * method return before setBody, leaving the original body in place.
   */
  private void wrapLockMethod(CtClass clazz, CtMethod method) throws NotFoundException, CannotCompileException {
    try {
      CtMethod callOrig = JavassistNames.copyMethod(method);
      String callCode;
      if (CtClass.voidType == method.getReturnType()) {
        callCode = callOrig.getName() + "($$); return;";
      } else {
        callCode = "return " + callOrig.getName() + "($$);";
      }
      // doneCall runs only when registerHibernateCall returned true; a throw during registration
      // leaves outer false.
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
    } catch (NotFoundException e) {
      return;
    }
  }


}
