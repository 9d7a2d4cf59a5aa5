/*
 * Patches an HTTP request executor so the module from HttpCore4CoreModule.getHttpCore4Module is
 * called before and after a request is sent and before and after a response is received. Inside
 * the receive method, the response returned by receiveResponseHeader is also linked to its request
 * wrapper whenever the response implements XrIoHttpResponse. Hooks pass along the request $1 and,
 * for sending, the third parameter $3 unchanged.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.http.XrIoHttpRequest;
import com.talnolio.xrebel.sdk.io.http.XrIoHttpResponse;
import com.talnolio.xrebel.sdk.io.httpcore4.HttpCore4CoreModule;

public class HttpCore4ExecutorInstrumentor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) 
    throws CannotCompileException, NotFoundException 
  {
    final String hookCode = HttpCore4CoreModule.class.getName() + ".getHttpCore4Module(getClass().getClassLoader())";

    CtMethod send = cc.getDeclaredMethod("doSendRequest");
    send.insertBefore(
            "{"
            + "  " + hookCode + ".beforeSendRequest($1, $3);"
            + "}");
    // $_ is the value doSendRequest returns; insertAfter without a second argument runs only on
    // normal return, so a thrown exception skips afterSendRequest.
    send.insertAfter(
            "{"
            + "  " + hookCode + ".afterSendRequest($1, $_, $3);"
            + "}");

    CtMethod receive = cc.getDeclaredMethod("doReceiveResponse");
    receive.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // The original call runs first through $proceed($$); only a response implementing
        // XrIoHttpResponse gets the wrapper set, and any other response is returned untouched. The
        // snippet reads a variable named request from the enclosing method.
        if (m.getMethodName().equals("receiveResponseHeader")) {
          m.replace("{"
                  + "  org.apache.http.HttpResponse __xr__response = $proceed($$);"
                  + "  if (__xr__response instanceof " + XrIoHttpResponse.class.getName() + ") {"
                  + "    " + XrIoHttpRequest.class.getName() + " __xr__request = " + hookCode + ".getWrapper(request);"
                  + "    ((" + XrIoHttpResponse.class.getName() + ") __xr__response).__xr__setRequest(__xr__request);"
                  + "  }"
                  + "  $_ = __xr__response;"
                  + "}");
        }
      }
    });
    // beforeReceiveResponse runs on entry; the following insertAfter passes the request $1 and the
    // returned response $_ only when doReceiveResponse returns normally.
    receive.insertBefore(
            "{"
            + "  " + hookCode + ".beforeReceiveResponse($1);"
            + "}");
    receive.insertAfter(
            "{"
            + "  " + hookCode + ".afterReceiveResponse($1, $_);"
            + "}");
  }
}
