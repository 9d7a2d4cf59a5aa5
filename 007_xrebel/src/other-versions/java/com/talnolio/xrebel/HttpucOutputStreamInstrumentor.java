/*
 * Adds hooks after the single-byte and array write methods of an inner output-stream class,
 * passing the written bytes to the collector against the enclosing connection this$0.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.io.httpuc.HttpucCollector;

public class HttpucOutputStreamInstrumentor extends AbstractBytecodeTransformer {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc)
      throws CannotCompileException, NotFoundException {

    String collectorExpression = HttpucCollector.class.getName() + ".getInstance()";

    // getMethod also searches superclasses, unlike getDeclaredMethod, and the descriptor picks the
    // int overload among the write methods.
    cc.getMethod("write", "(I)V").insertAfter(
        "{"
        + "  " + collectorExpression + ".interceptRequestBody($0.this$0, new byte[]{ $1 });"
        + "}"
    );

    cc.getMethod("write", "([BII)V").insertAfter("{"
        + "  " + collectorExpression + ".interceptRequestBody($0.this$0, $1, $2, $3);"
        + "}");
  }

}
