/*
 * Rewrites Vaadin's ListenerMethod.receiveEvent so that each reflective Method.invoke call inside
 * it first reports the invoked method and the class name of its target to the Vaadin discovery
 * module.
 */
package com.talnolio.xrebel.reqint.mappings.vaadin;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

public class ListenerMethodCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws CannotCompileException, NotFoundException {
    cc.getDeclaredMethod("receiveEvent").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("java.lang.reflect.Method".equals(m.getClassName()) && "invoke".equals(m.getMethodName())) {
          // $0 is the Method being invoked and $1 its target object. After reporting, the original
          // call runs with its arguments unchanged, and its result is assigned to $_, so the
          // listener is still invoked as before.
          m.replace("{"
              + "  " + VaadinMappingDiscoveryModule.class.getName() + ".discoverMapping("
              + "    $0, $1.getClass().getName()"
              + "  );"
              + "  $_ = $proceed($$);"
              + "}");
        }
      }
    });
  }

}
