/*
 * Hooks the static-content paths of Jetty's resource serving so that served bodies pass through
 * the response interceptor's injection manager. When the class declares writeHttpContent, every
 * write call inside it is rewritten to send its second argument through the manager and to correct
 * the Content-Length header, and process stops there. Otherwise process looks for sendData under
 * four parameter signatures, one after another, and makes each sendContent call inside it set the
 * response's content length first. If no signature matches, it logs a warning and leaves the class
 * unchanged.
 */
package com.talnolio.xrebel.reqint.jetty;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.http.HttpServletResponseInterceptor;
import com.talnolio.xrebel.sdk.servlet.HttpServletResponseInterceptorProvider;
import com.talnolio.xrebel.util.JavassistUtil;

public class JettySendDataMethodCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool classPool, final ClassLoader loader, final CtClass cc) throws NotFoundException, CannotCompileException {
    // A null result means the class has no writeHttpContent, and control falls through to the
    // sendData search.
    CtMethod sendData = JavassistUtil.getDeclaredMethod(cc, "writeHttpContent");
    if (sendData != null) {
      classPool.importPackage(HttpServletResponseInterceptor.class.getPackage().getName());
      sendData.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          // Every call named write is matched, whatever its owner; the instanceof check at run
          // time decides whether anything is done.
          if ("write".equals(m.getMethodName())) {
            // $0 is the call target, and $2, its second argument, is replaced by the manager's
            // result. The header is rewritten only when it held a nonzero length, the interceptor
            // returns a length, and the two differ. For example, 120 in the header and 150
            // returned puts a Content-Length of 150. A header value of 0 or a null return leaves
            // the header as it is.
            String txt =
              "if ($0 instanceof " + HttpServletResponseInterceptorProvider.class.getName() + ") {" +
              "  HttpServletResponseInterceptor __inter = ((" + HttpServletResponseInterceptorProvider.class.getName() + ") $0).getXRebelInterceptor();" +
              "  if (__inter != null && __inter.getInjectionManager() != null) {" +
              "    $2 = __inter.getInjectionManager().write($2); " +
              // The content length is read from and updated in the response headers
              "    long contentLength = $0.getHeaders().getLongField(org.eclipse.jetty.http.HttpHeader.CONTENT_LENGTH);" +
              "    Long newLength = __inter.setContentLength(contentLength);" +
              "    if (contentLength != 0 && newLength != null && contentLength != newLength.longValue()) {" +
              "      $0.getHeaders().put(new org.eclipse.jetty.http.HttpField$LongValueHttpField(org.eclipse.jetty.http.HttpHeader.CONTENT_LENGTH, newLength.longValue()));" +
              "    }" +
              "  }" +
              "}" +
              "$_ = $proceed($$);";

            m.replace(txt);
          }
        }
      });

      // Returning here keeps the sendData rewrite from also being applied to this class.
      return;
    }

    // The four lookups pair jakarta or javax request and response types with HttpContent from
    // either of two packages, and the first match wins.
    sendData = JavassistUtil.getDeclaredMethod(cc, "sendData", "jakarta.servlet.http.HttpServletRequest", "jakarta.servlet.http.HttpServletResponse",
                                               "boolean", "org.eclipse.jetty.http.content.HttpContent", "java.util.Enumeration");
    if (sendData == null) {
      sendData = JavassistUtil.getDeclaredMethod(cc, "sendData", "jakarta.servlet.http.HttpServletRequest", "jakarta.servlet.http.HttpServletResponse",
                                                 "boolean", "org.eclipse.jetty.http.HttpContent", "java.util.Enumeration");
    }
    if (sendData == null) {
      sendData = JavassistUtil.getDeclaredMethod(cc, "sendData", "javax.servlet.http.HttpServletRequest", "javax.servlet.http.HttpServletResponse",
                                                 "boolean", "org.eclipse.jetty.http.content.HttpContent", "java.util.Enumeration");
    }
    if (sendData == null) {
      sendData = JavassistUtil.getDeclaredMethod(cc, "sendData", "javax.servlet.http.HttpServletRequest", "javax.servlet.http.HttpServletResponse",
                                                 "boolean", "org.eclipse.jetty.http.HttpContent", "java.util.Enumeration");
    }

    if (sendData != null) {
      sendData.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          // The replacement reads locals named response and content_length from the enclosing
          // sendData, so the length held there is set on the response before each sendContent
          // call.
          if ("sendContent".equals(m.getMethodName())) {
            m.replace("{" +
                      "  response.setContentLengthLong(content_length);" +
                      "  $proceed($$);" +
                      "}");
          }
        }
      });
    }
    else {
      LoggerFactory.getLogger(JettySendDataMethodCBP.class).warn("sendContent not found");
    }
  }

}
