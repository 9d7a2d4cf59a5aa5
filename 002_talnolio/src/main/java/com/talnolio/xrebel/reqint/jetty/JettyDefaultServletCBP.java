/*
 * Makes a servlet's sendData set the response content length right before each sendContent call it
 * contains.
 */
package com.talnolio.xrebel.reqint.jetty;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

public class JettyDefaultServletCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader classloader, CtClass cc) throws NotFoundException, CannotCompileException {
    try {
      // The overload is chosen by its full parameter list. If that method or any listed type is
      // absent, the NotFoundException handler below leaves the class unchanged.
      CtMethod sendData = cc.getDeclaredMethod("sendData", pool.get(new String[] { 
              "javax.servlet.http.HttpServletRequest", 
              "javax.servlet.http.HttpServletResponse", 
              CtClass.booleanType.getName(),
              "org.eclipse.jetty.http.HttpContent",
              "java.util.Enumeration"
      }));

      // set the content length before each sendContent call
      sendData.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("sendContent".equals(m.getMethodName())) {
            // $proceed($$) makes the original call with its own arguments after
            // setContentLengthLong runs. response and content_length are names the inserted source
            // expects to resolve inside sendData.
            m.replace("{" +
                "  response.setContentLengthLong(content_length);" +
                      "  $proceed($$);" +
                      "}");
          }
        }
      });
    } catch (NotFoundException e) {
      // no such method, nothing to instrument
    }
  }
}
