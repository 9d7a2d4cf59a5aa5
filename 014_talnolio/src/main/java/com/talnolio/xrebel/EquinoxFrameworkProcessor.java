/*
 * Javassist processor that prepends a check to the older Framework class's
 * isBootDelegationPackage, so names with either listed prefix get true before the original logic.
 * A missing method is ignored silently.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

/***
 * Forces Framework.isBootDelegationPackage to return true for
 * com.talnolio and org.zeroturnaround packages.
 */
public class EquinoxFrameworkProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws CannotCompileException {
    try {
      // Looks the method up by exact descriptor, taking a String and returning boolean, so
      // overloads with other signatures are not touched.
      final CtMethod bootDelegationPkgMethod = clazz.getMethod("isBootDelegationPackage", "(Ljava/lang/String;)Z");

      // $1 is the String argument; null falls through to the original body.
      bootDelegationPkgMethod.insertBefore("if ($1 != null && " +
            "($1.startsWith(\"com.talnolio\") || $1.startsWith(\"org.zeroturnaround\"))) { " + 
            " return true;" +
            "}");
    } catch (NotFoundException e) {
      // do nothing
    }
  }

}
