/*
 * Inserts a call at the start of ServerRpcManager.applyInvocation that reports the invoked RPC
 * method and the class name of the manager's implementation object to the Vaadin discovery module.
 */
package com.talnolio.xrebel.reqint.mappings.vaadin;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

public class ServerRpcManagerCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws CannotCompileException, NotFoundException {
    // Throws NotFoundException when no applyInvocation takes exactly one
    // ServerRpcMethodInvocation.
    cc.getMethod("applyInvocation", "(Lcom/vaadin/server/ServerRpcMethodInvocation;)V")
        .insertBefore(VaadinMappingDiscoveryModule.class.getName() + ".discoverMapping("
            + "  $1.getMethod(), $0.implementation.getClass().getName()"
            + ");");
  }

}
