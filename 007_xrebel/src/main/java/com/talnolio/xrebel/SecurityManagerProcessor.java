/*
 * Rewrites a class's bytecode so that each method it declares named checkPermission, whatever its
 * parameters, first asks SecurityManagerMonitor whether it is active and returns at once if so.
 * Inherited checkPermission methods are left as they are, because only declared methods are
 * scanned.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.util.SecurityManagerMonitor;

public class SecurityManagerProcessor extends AbstractBytecodeTransformer {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass clazz) throws CannotCompileException {
    CtMethod[] methods = clazz.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      if ("checkPermission".equals(methods[i].getName())) {
        // In Javassist source, # separates the class name from the static method to call.
        methods[i].insertBefore(
            "if (" + SecurityManagerMonitor.class.getName() + "#isActive()) {"
          + "  return;"
          + "}");
      }
    }
  }
}
