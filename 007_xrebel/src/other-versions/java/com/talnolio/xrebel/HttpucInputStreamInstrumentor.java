/*
 * Adds hooks to an inner input-stream class: after each bulk read, the buffer, offset and read's
 * return value go to the collector, and after close the request is finished. this$0 is the
 * enclosing connection object.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.io.httpuc.HttpucCollector;

public class HttpucInputStreamInstrumentor extends AbstractBytecodeTransformer {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc)
      throws CannotCompileException, NotFoundException {
      // $_ is the count read returns, which is -1 at end of stream.
      cc.getMethod("read", "([BII)I").insertAfter("{"
          + "  " + HttpucCollector.class.getName() + ".getInstance().interceptResponseBody($0.this$0, $1, $2, $_);"
          + "}");

      cc.getMethod("close", "()V").insertAfter("{"
          + "  " + HttpucCollector.class.getName() + ".getInstance().finishRequest($0.this$0);"
          + "}");
  }

}
