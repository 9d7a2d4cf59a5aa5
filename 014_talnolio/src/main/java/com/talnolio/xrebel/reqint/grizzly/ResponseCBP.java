/*
 * Instruments Grizzly's Response so that an interceptor can observe and alter calls that set the
 * content type, headers, status and content length. It adds a prefixed interceptor field with a
 * setter and a getter, the XrHttpServletResponse and InjectionManagerProvider interfaces, and a
 * getInjectionManager method that delegates to the interceptor. The setter connects the pieces: it
 * stores the interceptor and pushes its injection manager and the context's memory manager into
 * the OutputBuffer that OutputBufferCBP instruments. Each hook checks the field for null, so the
 * original behaviour is unchanged until an interceptor is set.
 */
package com.talnolio.xrebel.reqint.grizzly;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.Modifier;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.http.HttpServletResponseInterceptor;
import com.talnolio.xrebel.sdk.http.InjectionManagerProvider;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;
import com.talnolio.xrebel.JavassistNames;

public class ResponseCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass)
      throws CannotCompileException, NotFoundException {

    // JavassistNames.withXRebelPrefix is used so the added field name does not clash with fields already in
    // Response.
    final String interceptor = JavassistNames.withXRebelPrefix("interceptor");

    pool.importPackage("com.talnolio.xrebel.sdk.http");
    pool.importPackage("com.talnolio.xrebel.sdk.servlet");
    pool.importPackage("com.talnolio.xrebel.reqint.sdk.http");
    pool.importPackage("org.glassfish.grizzly.memory");

    CtMethod initSuspenedStatus = ctClass.getDeclaredMethod("initSuspendStatus");
    // Modifier.PUBLIC replaces the method's whole modifier set, not just its access level.
    initSuspenedStatus.setModifiers(Modifier.PUBLIC);

    // The setter below calls outputBuffer.__xr__setMemoryManager, so OutputBuffer must have that
    // method in this pool before the setter is compiled.
    CtClass outputBufferClass = pool.get("org.glassfish.grizzly.http.io.OutputBuffer");
    // Empty placeholder; OutputBufferCBP replaces it with the real setter
    outputBufferClass.addMethod(CtMethod.make("public void __xr__setMemoryManager(WrapperAware mm) {"
                                            + "}", outputBufferClass));

    // Interceptor field with its setter and getter
    String xrInterceptor = HttpServletResponseInterceptor.class.getName();
    ctClass.addField(CtField.make("private " + xrInterceptor + " " + interceptor + " = null;", ctClass));

    // A null argument is ignored, so once an interceptor is set this setter cannot clear it. The
    // injection manager is passed on only when the output buffer implements RebelOutputStream,
    // which it does after OutputBufferCBP has run on it.
    ctClass.addMethod(CtMethod.make("public void setXRebelInterceptor(" + xrInterceptor + " wrapper) {"
                                  + "  if (wrapper == null) { return; }"
                                  + "  " + interceptor + " = wrapper;"
                                  + "  if (outputBuffer instanceof RebelOutputStream) {"
                                  + "    ((RebelOutputStream) outputBuffer).__xr__setInjectionManager(" + interceptor + ".getInjectionManager());"
                                  + "  }"
                                  // Pass the context's memory manager on to the output buffer
                                  + "  WrapperAware wa = getRequest().getContext().getMemoryManager();"
                                  + "  if(wa instanceof WrapperAware) {"
                                  + "    outputBuffer.__xr__setMemoryManager(wa);"
                                  + "  }"
                                  +"}", ctClass));
    
    ctClass.addMethod(CtMethod.make("public " + xrInterceptor + " getXRebelInterceptor() {"
                                  + "  return " + interceptor + ";"
                                  + "}", ctClass));
    

    ctClass.addInterface(pool.get(XrHttpServletResponse.class.getName()));

    // Returns null while no interceptor has been set, so callers must handle a missing manager.
    ctClass.addMethod(CtNewMethod.make("public InjectionManager getInjectionManager() {"
                                     + "  if (" + interceptor + " != null) {"
                                     + "     return " + interceptor +".getInjectionManager();"
                                     + "  }"
                                     + "  return null;"
                                     + "}", ctClass));
    ctClass.addInterface(pool.get(InjectionManagerProvider.class.getName()));

    // insertAfter runs the hook only after setContentType returns normally, so the interceptor is
    // not told about a call that threw.
    ctClass.getDeclaredMethod("setContentType", pool.get(new String[] { "java.lang.String" })).insertAfter(
        "if (" + interceptor + " != null) { " + interceptor + ".onSetContentType($1); " +
        " } ");

    // The header value passes through interceptHeader before the original method runs. A null
    // result returns early and drops the header; for example, if interceptHeader("X", "v") returns
    // null, setHeader sets nothing.
    ctClass.getDeclaredMethod("setHeader", pool.get(new String[] { "java.lang.String", "java.lang.String" }))
        .insertBefore("if (" + interceptor + " != null) {"
                    + "   $2 = " + interceptor + ".interceptHeader($1, $2);"
                    // In case if header is to be cancelled
                    + "   if ($2 == null) return; } ");

    // addHeader gets the same filtering, so a cancelled header is never appended.
    ctClass.getDeclaredMethod("addHeader", pool.get(new String[] { "java.lang.String", "java.lang.String" }))
        .insertBefore("if (" + interceptor + " != null) {"
                    + "   $2 = " + interceptor + ".interceptHeader($1, $2);"
                    // In case if header is to be cancelled
                    + "   if ($2 == null) return; } ");

    // The interceptor is told the status and message first, and the original method then runs with
    // the same arguments.
    ctClass.getDeclaredMethod("setStatus", pool.get(new String[] { "int", "java.lang.String" })).insertBefore(
          "if (" + interceptor + " != null) { " + interceptor + ".setStatus($1, $2); } ");

    // sendError reports its status to the interceptor in the same way before the original error
    // handling runs.
    ctClass.getDeclaredMethod("sendError", pool.get(new String[] { "int", "java.lang.String" })).insertBefore(
          " if (" + interceptor + " != null) { " + interceptor + ".setStatus($1, $2); " +
          " } ");

    // A non-null Long from setContentLength replaces the length. For example, a request to set 120
    // can become a larger length once injected bytes are counted. Null skips the original method,
    // so no length is set at all.
    ctClass.getDeclaredMethod("setContentLengthLong", pool.get(new String[]{"long"}))
     .insertBefore("if (" + interceptor + " != null) { "
                 + " Long result = " + interceptor + ".setContentLength($1);"
                 + "  if (result != null) {"
                 + "    $1 = result.longValue();"
                 + "  } else {"
                 // skip setting the length if interceptor returned null
                 + "    return;"
                 + "  }}");
  }

}
