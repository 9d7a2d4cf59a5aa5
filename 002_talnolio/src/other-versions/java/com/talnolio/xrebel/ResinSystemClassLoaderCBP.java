/*
 * Patches loadClassImpl on the processed class loader so that names under two prefixes skip the
 * loader's own lookup.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeProcessor;
import com.talnolio.xrebel.sdk.LoggerFactory;

public class ResinSystemClassLoaderCBP extends AbstractBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws CannotCompileException {
    LoggerFactory.getInstance().info("Processing ResinSystemClassLoaderCBP");

    try {
      // Let the superclass implementation load the agent's own classes
      CtMethod loadClassImpl = ctClass.getDeclaredMethod("loadClassImpl");
      // $1 is the first argument and $$ passes every argument along. For example,
      // com.talnolio.xrebel.sdk.Logger goes to super, while com.talnolio.xrebel.Foo matches
      // neither prefix and runs the original body.
      loadClassImpl.insertBefore(
        "{" +
            "  if ($1.startsWith(\"org.zeroturnaround\") || $1.startsWith(\"com.talnolio.xrebel.sdk\"))" +
            "    return super.loadClassImpl($$);" +
            "}"
      );
    } catch (NotFoundException e) {
    }
  }

}
