/*
 * Routes error pages written by Jetty's error handler through the response's injection manager.
 * For every generateAcceptableResponse overload, a local __im is filled at method entry from the
 * response if that response is an InjectionManagerProvider, and set to null otherwise. Each
 * OutputStreamWriter constructed inside the method then receives an OutputStreamWrapper carrying
 * that manager in place of the raw stream, unless __im is null.
 */
package com.talnolio.xrebel.reqint.jetty;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.NewExpr;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.reqint.sdk.http.OutputStreamWrapper;
import com.talnolio.xrebel.sdk.http.InjectionManager;
import com.talnolio.xrebel.sdk.http.InjectionManagerProvider;
import com.talnolio.xrebel.util.JavassistUtil;

import java.io.OutputStreamWriter;

public class JettyErrorHandlerCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool classPool, final ClassLoader loader, final CtClass cc) throws NotFoundException, CannotCompileException {
    for (CtMethod method : cc.getDeclaredMethods("generateAcceptableResponse")) {
      // The overloads differ in shape: when the first parameter type declares getResponse, the
      // response is taken from it, and otherwise from the third argument.
      final String lookup = JavassistUtil.hasDeclaredMethod(method.getParameterTypes()[0], "getResponse")
                            ? "$1.getResponse()" : "$3";

      // The local is declared up front so that the entry code and the replaced constructor calls
      // can share one variable.
      method.addLocalVariable("__im", classPool.get(InjectionManager.class.getName()));

      method.insertBefore("if (" + lookup + " instanceof " + InjectionManagerProvider.class.getName() + ") {" +
                          "  __im = ((" + InjectionManagerProvider.class.getName() + ") " + lookup + ").getInjectionManager();" +
                          "} else {" +
                          "  __im = null;" +
                          "}");

      method.instrument(new ExprEditor() {
        @Override public void edit(NewExpr expr) throws CannotCompileException {
          // Only constructions of OutputStreamWriter are swapped; $1 is their first constructor
          // argument, the stream that gets wrapped, and $proceed then builds the writer as before.
          if (OutputStreamWriter.class.getName().equals(expr.getClassName())) {
            expr.replace("if (__im != null) { " +
                         "  " + OutputStreamWrapper.class.getName() + " wrapper = new " + OutputStreamWrapper.class.getName() + "($1);" +
                         "  wrapper.__xr__setInjectionManager(__im);" +
                         "  $1 = wrapper;" +
                         "}" +
                         "$_ = $proceed($$);");
          }
        }
      });
    }
  }

}
