/*
 * Patches loadClassImpl of the given class so names starting with org.zeroturnaround or
 * com.talnolio.xrebel.sdk are loaded by the superclass's loadClassImpl.
 * ResinSystemClassLoaderModule registers it only when the system class loader is
 * com.caucho.loader.SystemClassLoader. Each process call logs an info line. A class without
 * loadClassImpl is left unchanged.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

public class ResinSystemClassLoaderCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws CannotCompileException {
    LoggerFactory.getLogger("ClassLoaders").info("Processing ResinSystemClassLoaderCBP");
    try {
      CtMethod loadClass = ctClass.getDeclaredMethod("loadClassImpl");

      // For org.zeroturnaround and com.talnolio.xrebel.sdk names, the call goes straight to
      // the superclass with all arguments ($$). This skips the subclass's own logic.
      String methodBody =
          "{"
        +  "  if ($1.startsWith(\"org.zeroturnaround\") || $1.startsWith(\"com.talnolio.xrebel.sdk\"))"
        +  "    return super.loadClassImpl($$);"
        + "}";

      loadClass.insertBefore(methodBody);
    } catch (NotFoundException e) {
      // continue
    }
  }
}
