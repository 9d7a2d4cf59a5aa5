/*
 * Wraps the content stream set while a response is deserialized, so bytes read from the body pass
 * through InputStreamWrapper.wrapHttpCore4 together with the message they belong to. Only
 * setContent calls inside doDeserialize are changed, and everything else in the method is left as
 * it was.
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
import com.talnolio.xrebel.sdk.io.http.InputStreamWrapper;

public class HttpCore4ResponseEntityInstrumentor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc)
    throws CannotCompileException, NotFoundException 
  {
    CtMethod send = cc.getDeclaredMethod("doDeserialize");
    send.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // The first argument of setContent is swapped for its wrapped form before the original
        // call runs; the enclosing method must have a variable named message.
        if (m.getMethodName().equals("setContent")) {
          m.replace("{" +
                  "  $_ = $proceed(" + InputStreamWrapper.class.getName() + ".wrapHttpCore4($1, message));" +
                  "}");
        }
      }
    });
  }
}
