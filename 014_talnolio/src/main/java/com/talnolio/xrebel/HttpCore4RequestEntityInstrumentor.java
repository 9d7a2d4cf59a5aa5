/*
 * Wraps the output stream that sendRequestEntity writes the request body to, so the outgoing
 * entity bytes pass through OutputStreamWrapper.wrapHttpCore4. Only prepareOutput calls inside
 * sendRequestEntity are rewritten, and the wrapper receives the original stream, the request and
 * the class loader of HttpRequestExecutor as resolved from the patched class.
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

public class HttpCore4RequestEntityInstrumentor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) 
    throws CannotCompileException, NotFoundException 
  {
    CtMethod send = cc.getDeclaredMethod("sendRequestEntity");
    send.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // $proceed($$) makes the original prepareOutput call, and its result is replaced by the
        // wrapper, so everything sendRequestEntity writes afterwards goes through it; the
        // enclosing method must have a variable named request.
        if (m.getMethodName().equals("prepareOutput")) {
          m.replace("{"
                  + "  $_ = " + OutputStreamWrapper.class.getName() + ".wrapHttpCore4($proceed($$), request, "
                  + "org.apache.http.protocol.HttpRequestExecutor.class.getClassLoader());"
                  + "}");
        }
      }
    });
  }
}
