/*
 * Instruments a Grizzly response class so an attached interceptor can observe and alter headers,
 * status, content type and content length. setXRebelInterceptor stores the interceptor and hands
 * its injection manager, together with the request context's heap memory manager, to the output
 * buffer, linking it to the buffer instrumentation. The class is made to implement
 * XrHttpServletResponse and InjectionManagerProvider. Each hooked method checks the interceptor
 * field, so while none is set the response behaves as before.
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
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.http.HttpServletResponseInterceptor;
import com.talnolio.xrebel.sdk.http.InjectionManagerProvider;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;
import com.talnolio.xrebel.JavassistNames;

public class ResponseCBP extends AbstractBytecodeTransformer {

  @Override
  public void process(ClassPool classPool, ClassLoader cl, CtClass ctClass) throws CannotCompileException, NotFoundException {
    String XREBEL_INTERCEPTOR = JavassistNames.withXRebelPrefix("interceptor");
    classPool.importPackage("com.talnolio.xrebel.sdk.http");
    classPool.importPackage("com.talnolio.xrebel.sdk.servlet");
    classPool.importPackage("org.glassfish.grizzly.memory");

    CtMethod m = ctClass.getDeclaredMethod("initSuspendStatus");
    // setModifiers replaces all access flags, so the method becomes plain public and any other
    // modifier it had is dropped.
    m.setModifiers(Modifier.PUBLIC);

    CtClass buff = classPool.get("org.glassfish.grizzly.http.io.OutputBuffer");
    // Gives OutputBuffer a no-op __xr__setMemoryManager so the generated call on outputBuffer
    // below resolves. OutputBufferCBP removes a declared one and adds a working setter in its
    // place.
    buff.addMethod(CtMethod.make("public void __xr__setMemoryManager(HeapMemoryManager mm) {" +
        "}", buff));

    ctClass.addField(CtField.make("private " + HttpServletResponseInterceptor.class.getName() + " " + XREBEL_INTERCEPTOR + " = null;", ctClass));

    // A null wrapper is ignored, so a stored interceptor is never cleared. The injection manager
    // is passed only when the buffer implements RebelOutputStream, while the memory manager call
    // is made regardless.
    ctClass.addMethod(CtMethod.make("public void setXRebelInterceptor(" + HttpServletResponseInterceptor.class.getName() + " wrapper) {" +
        "  if (wrapper == null) { return; }" +
        "  " + XREBEL_INTERCEPTOR + " = wrapper;" +
        "  if (outputBuffer instanceof RebelOutputStream) {" +
        "    ((RebelOutputStream) outputBuffer).__xr__setInjectionManager(" + XREBEL_INTERCEPTOR + ".getInjectionManager());" +
        "  }" +
        "  outputBuffer.__xr__setMemoryManager((HeapMemoryManager) getRequest().getContext().getMemoryManager());" +
        "}", ctClass));

    ctClass.addMethod(CtMethod.make("public " + HttpServletResponseInterceptor.class.getName() + " getXRebelInterceptor() {" +
        "  return " + XREBEL_INTERCEPTOR + ";" +
        "}", ctClass));

    ctClass.addInterface(classPool.get(XrHttpServletResponse.class.getName()));

    ctClass.addMethod(CtNewMethod.make("public InjectionManager getInjectionManager() {" +
        "  if (" + XREBEL_INTERCEPTOR + " != null) { " +
        "    return " + XREBEL_INTERCEPTOR + ".getInjectionManager();" +
        "  }" +
        "  return null;" +
        "}", ctClass));

    ctClass.addInterface(classPool.get(InjectionManagerProvider.class.getName()));

    CtMethod setContentType = ctClass.getDeclaredMethod("setContentType", new CtClass[] { classPool.get("java.lang.String") });
    // insertAfter runs the notification only after the original setContentType returns normally.
    String after = "if (" + XREBEL_INTERCEPTOR + " != null) { " +
                      XREBEL_INTERCEPTOR + ".onSetContentType($1); " +
                   " } ";
    setContentType.insertAfter(after);

    CtMethod setHeader = ctClass.getDeclaredMethod("setHeader", new CtClass[] { classPool.get("java.lang.String"), classPool.get("java.lang.String") });
    // The interceptor may rewrite the header value. A null result skips the original method, so
    // the header is never set.
    String code = "if (" + XREBEL_INTERCEPTOR + " != null) { " +
                    "  $2 = " + XREBEL_INTERCEPTOR + ".interceptHeader($1, $2); " +
                    "  if ($2 == null) return; " +
                  "} ";
    setHeader.insertBefore(code);

    CtMethod addHeader = ctClass.getDeclaredMethod("addHeader", new CtClass[] { classPool.get("java.lang.String"), classPool.get("java.lang.String") });
    // addHeader follows the same rule: a null value from interceptHeader drops the header.
    code = "if (" + XREBEL_INTERCEPTOR + " != null) { " +
             "  $2 = " + XREBEL_INTERCEPTOR + ".interceptHeader($1, $2); " +
             "  if ($2 == null) return; " +
            "} ";
    addHeader.insertBefore(code);

    CtMethod setStatus = ctClass.getDeclaredMethod("setStatus", new CtClass[] { classPool.get("int"), classPool.get("java.lang.String") });
    // The interceptor sees the status code and message before the original runs, and it cannot
    // change them.
    code = "if (" + XREBEL_INTERCEPTOR + " != null) { " +
             XREBEL_INTERCEPTOR + ".setStatus($1, $2); " +
           "} ";
    setStatus.insertBefore(code);

    CtMethod sendError = ctClass.getDeclaredMethod("sendError", new CtClass[] { classPool.get("int"), classPool.get("java.lang.String") });
    // sendError reports through the same setStatus callback, so both paths record the status.
    code = " if (" + XREBEL_INTERCEPTOR + " != null) { " +
             XREBEL_INTERCEPTOR + ".setStatus($1, $2); " +
           " } ";
    sendError.insertBefore(code);

    CtMethod setContentLengthLong = ctClass.getDeclaredMethod("setContentLengthLong", new CtClass[] { CtClass.longType });
    // A non-null Long replaces the length; for example, 1200 returned for 1000 sets 1200. A null
    // result skips setting any content length.
    code = "if (" + XREBEL_INTERCEPTOR + " != null) {" +
           "  Long result = " + XREBEL_INTERCEPTOR + ".setContentLength($1);" +
           "  if (result != null) {" +
           "    $1 = result.longValue();" +
           "  } else {" +
           "    return;" +
           "  }" +
           "}";
    setContentLengthLong.insertBefore(code);
  }
}
