/*
 * Instruments an HttpCore 4 request executor so the HttpCore4 module sees each request being sent
 * and each response being received. doSendRequest gets hooks before and after it, taking its first
 * and third arguments, with the return value added afterward. In doReceiveResponse, the
 * receiveResponseHeader call is rewritten to link the request wrapper to the response, and
 * before/after hooks then surround the whole method.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.io.http.XrIoHttpRequest;
import com.talnolio.xrebel.sdk.io.http.XrIoHttpResponse;
import com.talnolio.xrebel.sdk.io.httpcore4.HttpCore4CoreModule;

public class HttpCore4ExecutorInstrumentor extends AbstractBytecodeTransformer {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc)
      throws CannotCompileException, NotFoundException {
    // Source text pasted into the injected code, so the module is looked up at run time through
    // the class loader of the executor's runtime class.
    String moduleGetter = HttpCore4CoreModule.class.getName() + ".getHttpCore4Module(getClass().getClassLoader())";

    CtMethod sendRequest = cc.getDeclaredMethod("doSendRequest");
    sendRequest.insertBefore("{"
        + "  " + moduleGetter + ".beforeSendRequest($1, $3);"
        + "}");
    sendRequest.insertAfter("{"
        + "  " + moduleGetter + ".afterSendRequest($1, $_, $3);"
        + "}");

    CtMethod receiveResponse = cc.getDeclaredMethod("doReceiveResponse");

    // If the response from receiveResponseHeader is an XrIoHttpResponse, attach the request wrapper to it.
    receiveResponse.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall mc) throws CannotCompileException {
        if (mc.getMethodName().equals("receiveResponseHeader")) {
          // The wrapper comes from getWrapper on the method's request variable; responses that are
          // not XrIoHttpResponse are returned unchanged.
          mc.replace("{"
              + "  org.apache.http.HttpResponse __xr__response = $proceed($$);"
              + "  if (__xr__response instanceof " + XrIoHttpResponse.class.getName() + ") {"
              + "    " + XrIoHttpRequest.class.getName() + " __xr__request = " + moduleGetter + ".getWrapper(request);"
              + "    ((" + XrIoHttpResponse.class.getName() + ") __xr__response).__xr__setRequest(__xr__request);"
              + "  }"
              + "  $_ = __xr__response;"
              + "}");
        }
      }
    });
    // The call-site edit runs before these insertions, so the ExprEditor never scans the injected
    // hook calls.
    receiveResponse.insertBefore("{"
        + "  " + moduleGetter + ".beforeReceiveResponse($1);"
        + "}");
    receiveResponse.insertAfter("{"
        + "  " + moduleGetter + ".afterReceiveResponse($1, $_);"
        + "}");
  }

}
