/*
 * Patches an inner output-stream class so that bytes written through write(int) and
 * write(byte[],int,int) are also reported to HttpucCollector against the enclosing connection
 * $0.this$0. Each hook runs after the original write and only if it returns normally, so a write
 * that throws is not reported.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.httpuc.HttpucCollector;

public class HttpucOutputStreamInstrumentor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc)
    throws CannotCompileException, NotFoundException
  {
    final String collector = inject(HttpucCollector.class);

    // write (I)V
    cc.getMethod("write", "(I)V").insertAfter(
            "{"
            + "  " + collector + ".interceptRequestBody($0.this$0, new byte[]{ $1 });"
            + "}");
    // write ([BII)V
    cc.getMethod("write", "([BII)V").insertAfter(
            "{"
            + "  " + collector + ".interceptRequestBody($0.this$0, $1, $2, $3);"
            + "}");

  }
}
