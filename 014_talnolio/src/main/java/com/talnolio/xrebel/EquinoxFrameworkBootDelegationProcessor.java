/*
 * Javassist processor that prepends a check to the Equinox container's isBootDelegationPackage, so
 * names starting with either listed prefix get true before the original body runs. A class without
 * that method is logged and left unchanged.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

/***
 * Makes the Equinox container's isBootDelegationPackage return true
 * for com.talnolio and org.zeroturnaround packages.
 */
public class EquinoxFrameworkBootDelegationProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws CannotCompileException {
    try {
      // getDeclaredMethod finds only methods declared on this class, taking the first with this
      // name regardless of parameters.
      final CtMethod bootDelegationPkgMethod = clazz.getDeclaredMethod("isBootDelegationPackage");
      
      // $1 is the first argument; a null value skips the check and the original logic decides.
      bootDelegationPkgMethod.insertBefore("if ($1 != null && " +
          "($1.startsWith(\"com.talnolio\") || $1.startsWith(\"org.zeroturnaround\"))) { " + 
          " return true;" +
          "}");
    } catch (NotFoundException e) {
      // Logged at info level, and the class passes through without the change.
      Logger logger = LoggerFactory.getLogger("Equinox"); 
      logger.info("isBootDelegationPackage not found in " + clazz.getName());
    }
  }

}
