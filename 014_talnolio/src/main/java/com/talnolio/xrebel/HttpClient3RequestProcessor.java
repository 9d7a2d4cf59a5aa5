/*
 * Rewrites writeRequestBody so that every stream returned by a getRequestOutputStream call is
 * first passed through the plugin's wrapOutputStream, together with the current object. The body
 * is then written through whatever wrapper the plugin returns.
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
import com.talnolio.xrebel.sdk.io.httpclient3.HttpClient3CoreModule;

public class HttpClient3RequestProcessor extends JavassistClassBytecodeProcessor {

  /**
   * Source text, not a value: it is compiled into the instrumented class, so getClass() there is
   * the instrumented object's class. The plugin is looked up through that class's loader each time
   * the code runs.
   */
  final String pluginExpression = HttpClient3CoreModule.class.getName() + ".getPlugin(getClass().getClassLoader())";

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    CtMethod method = cc.getDeclaredMethod("writeRequestBody");
    method.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall call) throws CannotCompileException {
        if (call.getMethodName().equals("getRequestOutputStream")) {
          // $proceed($$) makes the original call with its original arguments, and $_ receives the
          // wrapped stream in place of the plain one.
          call.replace("{ $_ = " + pluginExpression + ".wrapOutputStream(this, $proceed($$)); }");
        }
      }
    });
  }

}
