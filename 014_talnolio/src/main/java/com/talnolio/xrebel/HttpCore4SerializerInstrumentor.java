/*
 * Wraps the output stream a message serializer writes through, so serialized bytes pass through
 * OutputStreamWrapper.wrapHttpCore4 together with the message. Only the doSerialize call inside
 * serialize is rewritten, and the wrapper gets the class loader of HttpRequestExecutor as resolved
 * from the patched class.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.http.OutputStreamWrapper;

public class HttpCore4SerializerInstrumentor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool pool, final ClassLoader loader, final CtClass cc) 
    throws CannotCompileException, NotFoundException 
  {
    CtMethod send = cc.getDeclaredMethod("serialize");
    send.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // The result of the original doSerialize call is replaced by its wrapper, so serialize
        // continues with the wrapped stream; the enclosing method must have a variable named
        // message.
        if (m.getMethodName().equals("doSerialize")) {
          m.replace("{"
                  + "  $_ = " + OutputStreamWrapper.class.getName() + ".wrapHttpCore4($proceed($$), message, "
                  + "org.apache.http.protocol.HttpRequestExecutor.class.getClassLoader());"
                  + "}");
        }
      }
    });
  }
}
