package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.util.SecurityManagerMonitor;
import com.talnolio.xrebel.sdk.security.PrivilegedActions;
import com.talnolio.xrebel.sdk.security.PrivilegedVoidTypedExceptionAction;

/**
 * Makes every declared checkPermission method return early while the
 * SecurityManagerMonitor is active.
 */
public class SecurityManagerCheckPermissionProcessor extends JavassistClassBytecodeProcessor {

  /**
   * Runs in a privileged action so the bytecode edit does not itself trigger the security checks
   * being changed.
   */
  @Override
  public void process(ClassPool cp, ClassLoader classLoader, final CtClass cc) throws CannotCompileException {
    PrivilegedActions.runWithCheckedException(new PrivilegedVoidTypedExceptionAction<CannotCompileException>() {

      @Override
      public void run() throws CannotCompileException {
        // Every overload named checkPermission is changed, whatever its parameters.
        for (CtMethod method : cc.getDeclaredMethods()) {
          if ("checkPermission".equals(method.getName())) {
            method.insertBefore("if (" + SecurityManagerMonitor.class.getName() + "#isActive()) {"
                + "  return;"
                + "}");
          }
        }

      }
    });
  }

}
