/*
 * Rewrites every declared method named checkPermission in the processed class so it returns at
 * once whenever SecurityManagerMonitor.isActive() is true, whatever its parameters. The rewrite
 * runs inside Privileged.runThrowingVoid, and any CannotCompileException raised by insertBefore
 * propagates out of process.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.util.SecurityManagerMonitor;

public class SecurityManagerPermissionProcessor extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool pool, ClassLoader loader, final CtClass ctClass) throws CannotCompileException {
    Privileged.runThrowingVoid(new ThrowingVoidAction<CannotCompileException>() {
      @Override
      public void run() throws CannotCompileException {
        for (CtMethod method : ctClass.getDeclaredMethods()) {
          if ("checkPermission".equals(method.getName()))
            method.insertBefore("if (" + SecurityManagerMonitor.class.getName() + "#isActive()) {  return;}");
        }
      }
    });
  }

}
