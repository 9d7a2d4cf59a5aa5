/*
 * Rewrites a class's service(Request, Response) method so each call is wrapped in request tracing
 * through GrizzlyContext. The new body calls the method returned by JavassistNames.copyMethod,
 * with startTrace before it and stopTrace in a finally block. Classes that lack that exact method,
 * or declare it native, are left untouched.
 */
package com.talnolio.xrebel.reqint.grizzly;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.Modifier;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.reqint.grizzly.GrizzlyContext;
import com.talnolio.xrebel.JavassistNames;

public class CustomHttpHandlersCBP extends AbstractBytecodeTransformer {

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Importing the package lets the generated source refer to GrizzlyContext by its simple name.
    classPool.importPackage(GrizzlyContext.class.getPackage().getName());

    CtMethod originalServiceMethod;
    try {
      CtClass[] classes = new CtClass[] {
          classPool.get("org.glassfish.grizzly.http.server.Request"),
          classPool.get("org.glassfish.grizzly.http.server.Response")
      };
      // Only an overload with exactly these two Grizzly parameter types matches. Any other
      // signature throws NotFoundException, and the class is skipped.
      originalServiceMethod = ctClass.getDeclaredMethod("service", classes);
    } catch (NotFoundException e) {
      return;
    }

    if (Modifier.isNative(originalServiceMethod.getModifiers())) {
      // Service methods declared to be 'native' have no body so we cannot wrap them with tracing
      return;
    }

    String className = ctClass.getName();
    CtMethod newMethod = JavassistNames.copyMethod(originalServiceMethod);
    // $1 and $2 are the request and response, and $$ forwards all arguments to the copy. stopTrace
    // runs only when startTrace returned true, and it still runs if the copy throws.
    String body = "{" +
                    "  boolean __xr__wasStarted = " + GrizzlyContext.class.getSimpleName() + ".startTrace(\"" + className + "\", $1, $2);" +
                    "  try {" +
                    "    " + newMethod.getName() + "($$);" +
                    "  } " +
                    "  finally {" +
                    "    if (__xr__wasStarted) {" +
                    "      " + GrizzlyContext.class.getSimpleName() + ".stopTrace(\"" + className + "\");" +
                    "    }" +
                    "  }" +
                    "}";

    originalServiceMethod.setBody(body);
  }
}
