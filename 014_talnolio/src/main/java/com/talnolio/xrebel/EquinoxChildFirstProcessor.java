/*
 * Javassist processor that prepends a guard to an Equinox class loader's childFirst method, so
 * that names with either listed prefix get false before the original logic runs. A class without
 * the method is left as it is.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

/***
 * Forces childFirst to return false for com.talnolio and
 * org.zeroturnaround packages, so they are not loaded child-first.
 */
public class EquinoxChildFirstProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws CannotCompileException {
    try {
      final CtMethod childFirstMethod = clazz.getDeclaredMethod("childFirst");

      // $1 is the first argument; the match is a plain prefix test, so any name beginning with
      // those characters is caught.
      childFirstMethod.insertBefore("{ " +
          " if ($1.startsWith(\"com.talnolio\") || $1.startsWith(\"org.zeroturnaround\")) {" + 
          "    return false;" +
          "  }" +
          "}");
    } catch (NotFoundException e) {
      // NOOP
    }
  }

}
