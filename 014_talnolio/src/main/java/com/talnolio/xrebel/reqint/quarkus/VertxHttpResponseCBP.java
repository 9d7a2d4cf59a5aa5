/*
 * Patches the Quarkus RESTEasy Vert.x response class with Javassist, changing one method's input
 * on entry while leaving its body as it is.
 */
package com.talnolio.xrebel.reqint.quarkus;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

public class VertxHttpResponseCBP extends JavassistClassBytecodeProcessor {

  // Always passes `false` as the boolean argument of `prepareWrite`.
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    // The lookup needs the exact (ByteBuf, boolean) signature, and NotFoundException propagates if
    // it is absent. $2 names the boolean, which is overwritten before the original code runs.
    cc.getDeclaredMethod("prepareWrite", pool.get(new String[]{ "io.netty.buffer.ByteBuf", "boolean" }))
      .insertBefore("$2 = false;");
  }
}
