/*
 * Bytecode processor that edits the given class's service method. Before the method body runs, the
 * request argument is handed to ServletMappingDiscoveryModule.discoverMapping.
 */
package com.talnolio.xrebel.reqint.mappings.servlet;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

public class HttpServletCBP extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    // getDeclaredMethod throws NotFoundException when the class declares no service method. $1 is
    // the method's first argument.
    clazz.getDeclaredMethod("service").insertBefore(ServletMappingDiscoveryModule.class.getName() + ".discoverMapping($1);");
  }
}
