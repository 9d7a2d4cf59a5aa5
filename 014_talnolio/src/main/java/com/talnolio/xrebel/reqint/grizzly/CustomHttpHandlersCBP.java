/*
 * Rewrites a service(Request, Response) method declared in a Grizzly HttpHandler subclass so that
 * every call is wrapped in GrizzlyContext trace calls. The new body starts a trace, calls the
 * method returned by JavassistNames.copyMethod with the original arguments, and then stops the
 * trace.
 */
package com.talnolio.xrebel.reqint.grizzly;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.Modifier;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.reqint.sdk.grizzly.GrizzlyContext;
import com.talnolio.xrebel.JavassistNames;

/** 
 * Wraps {@code service(Request, Response)} of custom HttpHandler
 * implementations with start/stop tracing calls.
 */
public class CustomHttpHandlersCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass)
      throws CannotCompileException, NotFoundException {

    // The import lets the injected source refer to GrizzlyContext by its simple name.
    pool.importPackage(GrizzlyContext.class.getPackage().getName());

    CtMethod service = null;
    // Only a method declared in this class is wrapped. A class that just inherits service is left
    // unchanged.
    try {
      service = ctClass.getDeclaredMethod("service", new CtClass[] {
          pool.get("org.glassfish.grizzly.http.server.Request"), 
          pool.get("org.glassfish.grizzly.http.server.Response"), });
    } catch (NotFoundException nfe) {
      // No service method declared here
      return;
    }

    // Ignore native methods
    if (Modifier.isNative(service.getModifiers())) {
      // A native method has no bytecode body to copy or replace.
      return;
    }

    String className = ctClass.getName();
    CtMethod serviceCopy = JavassistNames.copyMethod(service);
    // stopTrace runs only when startTrace returned true. Because it sits in a finally block, it
    // also runs when the delegated service throws. className is written into the source as a
    // string literal.
    service.setBody("{"
                  + "  boolean __xr__wasStarted = GrizzlyContext.startTrace(\"" + className + "\", $1, $2);"
                  + "  try {"
                  + "    " + serviceCopy.getName() +"($$); "
                  + " }  "
                  + " finally {"
                  + "    if (__xr__wasStarted) {"
                  + "      GrizzlyContext.stopTrace(\"" + className + "\");"
                  + "    }"
                  + "  }"
                  + "}");

  }

}
