/*
 * Javassist class processor that instruments a servlet request class after the base
 * AddInterfaceProcessor step has run. It adds a private interceptor field, initially null, with a
 * public setter and getter. It then appends code to the end of getHeader(String),
 * getHeaders(String), getInputStream() and getReader(). While the field is non-null, each of these
 * methods returns whatever the interceptor's method of the same name gives back for the original
 * result. Any of these methods the class does not declare itself is skipped without error.
 */
package com.talnolio.xrebel.reqint.http;

import com.talnolio.xrebel.AddInterfaceProcessor;
import com.talnolio.xrebel.JavassistNames;
import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.sdk.http.HttpServletRequestInterceptor;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;

public final class XrHttpServletRequestCBP extends AddInterfaceProcessor {

  public XrHttpServletRequestCBP() {
    super(XrHttpServletRequest.class);
  }

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    super.process(pool, loader, cc);

    // The same generated field name is spliced into the field declaration, the accessors and every
    // hook body, so all of them refer to one field.
    String interceptorField = JavassistNames.withXRebelPrefix("interceptor");
    String interceptorClassName = HttpServletRequestInterceptor.class.getName();
    cc.addField(CtField.make("private " + interceptorClassName + " " + interceptorField + " = null;", cc));
    cc.addMethod(CtMethod.make("public void setXRebelInterceptor(" + interceptorClassName + " i) { " +
                                 "  " + interceptorField + " = i; " +
                                 "} ", cc));
    cc.addMethod(CtMethod.make("public " + interceptorClassName + " getXRebelInterceptor() { " +
                                 "  return " + interceptorField + "; " +
                                 "} ", cc));

    // A one-element String parameter array selects the single-argument overloads, and its length
    // also makes insertInterceptorCall forward the header name as a second argument.
    CtClass[] parameters = pool.get(new String[]{ String.class.getName() });
    insertHookForParams(cc, interceptorField, "getHeader", parameters);
    insertHookForParams(cc, interceptorField, "getHeaders", parameters);
    // Only this hook casts the interceptor's result, to ServletInputStream, before assigning it to
    // $_.
    insertHookCastingResult(cc, interceptorField, "getInputStream", "javax.servlet.ServletInputStream");
    insertHook(cc, interceptorField, "getReader");
  }

  private void insertHook(CtClass cc, String interceptorField, String methodName) throws CannotCompileException {
    insertInterceptorCall(cc, interceptorField, methodName, new CtClass[] {}, null);
  }

  private void insertHookCastingResult(CtClass cc, String interceptorField, String methodName, String castType) throws CannotCompileException {
    insertInterceptorCall(cc, interceptorField, methodName, new CtClass[] {}, castType);
  }

  private void insertHookForParams(CtClass cc, String interceptorField, String methodName, CtClass[] paramTypes) throws CannotCompileException {
    insertInterceptorCall(cc, interceptorField, methodName, paramTypes, null);
  }

  /**
   * The code is appended with insertAfter, so it runs after the original body, with $_ holding the
   * return value. For getHeader it becomes "$_ = field.getHeader($_ , $1);", which passes the
   * original value and then the header name. With zero parameters no argument follows $_, and a
   * method that is not declared is simply left alone.
   */
  private void insertInterceptorCall(CtClass cc, String interceptorField, String methodName, CtClass[] paramTypes, String castType) throws CannotCompileException {
    try {
      String cast = castType != null ? "(" + castType + ")" : "";
      String argSuffix = paramTypes.length == 1 ? ", $1" : "";
      String code = String.format("$_ = %s %s.%s($_ %s);", cast, interceptorField, methodName, argSuffix);
      cc.getDeclaredMethod(methodName, paramTypes).insertAfter(
          "if (" + interceptorField + " != null) { " +
            "  " + code +
            "} ");
    }
    catch (NotFoundException e) {
      // just ignore it
    }
  }

}
