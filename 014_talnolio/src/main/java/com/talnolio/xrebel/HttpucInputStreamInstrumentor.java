/*
 * Patches an inner input-stream class of the connection so each read into a byte array reports the
 * buffer, the offset and the returned count to HttpucCollector, and close reports the request as
 * finished. $0.this$0 is the enclosing connection instance, which lets the collector match the
 * data to the connection it belongs to. Both hooks use plain insertAfter, so they run only on
 * normal return; a read at end of stream still passes its returned value as $_.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.httpuc.HttpucCollector;

public class HttpucInputStreamInstrumentor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc)
    throws CannotCompileException, NotFoundException
  {
    // read
    cc.getMethod("read", "([BII)I").insertAfter(
            "{"
            + "  " + inject(HttpucCollector.class) + ".interceptResponseBody($0.this$0, $1, $2, $_);"
            + "}");
    // close
    cc.getMethod("close", "()V").insertAfter(
            "{"
            + "  " + inject(HttpucCollector.class) + ".finishRequest($0.this$0);"
            + "}");
  }
}
