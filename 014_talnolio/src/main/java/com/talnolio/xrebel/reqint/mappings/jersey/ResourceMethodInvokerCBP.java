/*
 * Makes Jersey's ResourceMethodInvoker report the mapping of each invocation before apply's own
 * body runs.
 */
package com.talnolio.xrebel.reqint.mappings.jersey;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

public class ResourceMethodInvokerCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctc) throws CannotCompileException, NotFoundException {
    CtMethod method = ctc.getDeclaredMethod("apply");
    // $0.method reads the invoker's method field, and $1, apply's first argument, is passed as the
    // context. A missing apply throws NotFoundException.
    method.insertBefore(JerseyMappingDiscoveryModule.class.getName() + ".discoverMapping($0.method, $1);");
  }

}
