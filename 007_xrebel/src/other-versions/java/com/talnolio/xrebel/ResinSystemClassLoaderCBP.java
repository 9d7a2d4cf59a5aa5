/*
 * Patches Resin's system class loader so that loadClassImpl hands any class name starting with
 * org.zeroturnaround or com.talnolio.xrebel.sdk straight to the superclass implementation with the
 * original arguments. Those names skip the rest of Resin's own body. Every call of process is
 * logged at info. If loadClassImpl is absent, the class is left unchanged without an error.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;

public class ResinSystemClassLoaderCBP extends AbstractBytecodeTransformer {
  
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException {
    LoggerFactory.getLogger("ClassLoaders").info("Processing ResinSystemClassLoaderCBP");
    
    try {
      CtMethod loadClassImpl = cc.getDeclaredMethod("loadClassImpl");
      StringBuilder sb = new StringBuilder();
      sb.append("{");
      sb.append("  if ($1.startsWith(\"org.zeroturnaround\") || $1.startsWith(\"com.talnolio.xrebel.sdk\"))");
      sb.append("    return super.loadClassImpl($$);");
      sb.append("}");
      loadClassImpl.insertBefore(sb.toString());
    } catch (NotFoundException e) {
      return; //we try to replace the behaviour but if it fails it is not fatal.
    }
  }

}
