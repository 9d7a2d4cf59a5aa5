/*
 * Inside writeRequestBody, each getRequestOutputStream call has its result passed to the plugin's
 * wrapOutputStream together with the calling object, so the body is written through whatever
 * stream the plugin returns.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.io.httpclient3.HttpClient3CoreModule;

public class HttpClient3RequestBodyInstrumenter extends AbstractBytecodeTransformer {

  /**
   * Source text compiled into the edited method, where getClass() is the instrumented object's
   * class and the plugin is looked up on every call.
   */
  final String pluginExpression = HttpClient3CoreModule.class.getName() + ".getPlugin(" + "getClass().getClassLoader())";

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    clazz.getDeclaredMethod("writeRequestBody").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("getRequestOutputStream")) {
          // $proceed($$) makes the original call with its arguments, and $_ takes the wrapper's
          // result, so the wrapper must return a type assignable to the original return type.
          m.replace("{ $_ = " + pluginExpression + ".wrapOutputStream(this, $proceed($$)); }");
        }
      }
    });
  }
}
