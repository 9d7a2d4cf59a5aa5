package com.talnolio.xrebel.reqint.http;

import com.talnolio.xrebel.FrameworkDetectionService;
import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.modules.sdk.XRebelInjector;
import com.talnolio.xrebel.sdk.http.HttpServletRequestInterceptor;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.util.JavassistUtil;
import com.talnolio.xrebel.JavassistNames;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

/**
 * Interface adder for {@link XrHttpServletRequest}.
 */
public final class XrHttpServletRequestCBP extends InterfaceAddingCBP {

  /**
   * Named "DetectFramework" because its only use is the warning logged when async-servlet
   * detection fails.
   */
  private static final Logger log = LoggerFactory.getLogger("DetectFramework");

  public XrHttpServletRequestCBP() {
    super(XrHttpServletRequest.class);
  }

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    // A registered name that is an interface (Jetty 12's core org.eclipse.jetty.server.Request and
    // Response) takes no fields or method bodies; its servlet API classes are patched instead.
    if (cc.isInterface()) {
      return;
    }
    // The base class adds the XrHttpServletRequest interface first, so the members added below are
    // what implement it.
    super.process(pool, loader, cc);
    JavassistUtil.importUsedPackage(pool, cc);

    // JavassistNames supplies the field name, so the injected field is kept apart from the request
    // class's own members.
    final String fieldName = JavassistNames.withXRebelPrefix("interceptor");
    final String interceptorClass = HttpServletRequestInterceptor.class.getName();

    //Field
    CtField field = CtField.make(
        "private " + interceptorClass + " " + fieldName + " = null;",
        cc);
    cc.addField(field);

    // setXRebelInterceptor()
    CtMethod setter = CtMethod.make(
        "public void setXRebelInterceptor("+interceptorClass+" i) {   " +
        fieldName+" = i; } ",
        cc);
    cc.addMethod(setter);

    // getXRebelInterceptor()
    CtMethod getter = CtMethod.make(
        "public "+interceptorClass+" getXRebelInterceptor() {   return "+fieldName+"; } ", cc);
    cc.addMethod(getter);

    // Both getHeader and getHeaders are hooked on their (String) overload, and that name is passed
    // on to the interceptor as $1.
    CtClass[] singleStringParameter = pool.get(new String[] {String.class.getName()});
    hookMethod(cc, fieldName, "getHeader", singleStringParameter);
    hookMethod(cc, fieldName, "getHeaders", singleStringParameter);

    // The interceptor's result is cast back to the method's declared return type ($r), which is
    // the javax or jakarta ServletInputStream of the class itself, whichever APIs the class path holds.
    hookMethod(cc, fieldName, "getInputStream", "$r");
    hookMethod(cc, fieldName, "getReader");

    // startAsync is hooked separately, since it only records that async servlets are in use and
    // does not go through the interceptor.
    hookStartAsync(cc);
  }

  private void hookMethod(CtClass cc, String fieldName, String methodName) throws CannotCompileException {
    hookMethod(cc, fieldName, methodName, new CtClass[0], null);
  }

  private void hookMethod(CtClass cc, String fieldName, String methodName, String ret) throws CannotCompileException {
    hookMethod(cc, fieldName, methodName, new CtClass[0], ret);
  }

  private void hookMethod(CtClass cc, String fieldName, String methodName, CtClass[] params) throws CannotCompileException {
    hookMethod(cc, fieldName, methodName, params, null);
  }

  /**
   * Appends code that passes the original result ($_) through the interceptor method of the same
   * name; the key ($1) is passed only for one-parameter methods. With cast "X" and one parameter
   * the code is "$_ = (X) f.getHeader($_ , $1);". A method the class does not declare is left
   * unhooked.
   */
  private void hookMethod(CtClass cc, String fieldName, String methodName, CtClass[] params, String cast) throws CannotCompileException {
    try {
      final String castS = (cast != null ? "(" + cast + ")" : "");
      final String delegate = params.length == 1 ? ", $1" : "";
      final String code = String.format("$_ = %s %s.%s($_ %s);", castS, fieldName, methodName, delegate);
      cc.getDeclaredMethod(methodName, params).insertAfter("if (" + fieldName + " != null) {   " + code + "} ");
    } catch (NotFoundException e) {
      // we will not add hook if method does not exist
    }
  }

  private void hookStartAsync(CtClass cc) throws CannotCompileException {
    try {
      // The call is emitted by class name because the code runs inside the container's class,
      // which can only reach this helper statically.
      cc.getDeclaredMethod("startAsync").insertBefore(getClass().getName() + ".addAsyncServletToDetectedFrameworks();");
    } catch (NotFoundException e) {
      //if not found just skip it
    }
  }

  /**
   * Called from instrumented container code, so every Exception is caught and logged, and the
   * application's startAsync call never fails because of it.
   */
  public static void addAsyncServletToDetectedFrameworks() {
    try {
      FrameworkDetectionService frameworkDetectionService = XRebelInjector.getInstance(FrameworkDetectionService.class);
      if (frameworkDetectionService != null) {
        frameworkDetectionService.recordFramework("async-servlet");
      }
    } catch (Exception ex) {
      log.warn("Failed to detect async servlets", ex);
    }
  }
}
