/*
 * Instruments the processed class's invokeAction method. Each call first passes its second
 * argument and the invoking object's invocationContext field to
 * StrutsMappingDiscoveryModule.discoverMapping.
 */
package com.talnolio.xrebel.reqint.mappings.struts;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

public class DefaultActionInvocationCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cls) throws CannotCompileException, NotFoundException {
    CtMethod method = cls.getDeclaredMethod("invokeAction");
    // insertBefore runs the call ahead of the original body, where $0 is this and $2 is the second
    // parameter.
    method.insertBefore(
        "{  " + 
        StrutsMappingDiscoveryModule.class.getName() + ".discoverMapping($2, $0.invocationContext);" +
        "}");
  }

}
