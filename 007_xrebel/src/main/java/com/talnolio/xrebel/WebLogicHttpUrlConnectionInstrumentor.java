/*
 * Rewrites a WebLogic HttpURLConnection class so request start, errors, body, headers, response
 * headers and the response stream reach the hookCode expression. process first applies the
 * inherited constructor and connect hooks, then edits call sites inside writeRequests and
 * getInputStream. Each edit adds a hook call and still runs the original call through $proceed, so
 * the connection keeps its behavior.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

public class WebLogicHttpUrlConnectionInstrumentor extends HttpUrlConnectionInstrumentor {

  private static final Logger LOG = LoggerFactory.getLogger("HTTP");

  public WebLogicHttpUrlConnectionInstrumentor(boolean remoteEventsEnabled) {
    super(remoteEventsEnabled);
  }

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    instrumentConstructors(cc);
    instrumentRequestMethod(pool, cc.getDeclaredMethod("connect"));

    instrumentWriteRequests(cc);
    instrumentGetInputStream(cc);
  }

  /**
   * Only two call sites in writeRequests are changed: writeTo on WebLogic's byte buffer stream and
   * print on its header object; other calls stay as they are.
   */
  private void instrumentWriteRequests(CtClass cc) throws CannotCompileException, NotFoundException {
    cc.getDeclaredMethod("writeRequests").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall mc) throws CannotCompileException {
        if ("weblogic.utils.io.UnsyncByteArrayOutputStream".equals(mc.getClassName())
                && "writeTo".equals(mc.getMethodName())) {
          // $0 is the buffer the call targets, so the body bytes are captured with toByteArray
          // before writeTo sends them.
          mc.replace("{"
                  + "  " + hookCode + ".interceptRequestBody(this, $0.toByteArray());"
                  + "  $_ = $proceed($$);"
                  + "}");
        } else if ("weblogic.net.http.MessageHeader".equals(mc.getClassName())
                && "print".equals(mc.getMethodName())) {
          // Headers come from the connection's requests field just before they are printed.
          mc.replace("{"
                  + "  " + hookCode + ".interceptRequestHeaders(this, this.requests);"
                  + "  $_ = $proceed($$);"
                  + "}");
        }
      }
    });
  }

  private void instrumentGetInputStream(CtClass cc) throws CannotCompileException, NotFoundException {
    cc.getDeclaredMethod("getInputStream").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall mc) throws CannotCompileException {
        try {
          String method = mc.getMethodName();
          // Matches on method name alone, so any getResponseCode call inside getInputStream gets
          // the response-header hook, whatever its target class.
          if ("getResponseCode".equals(method)) {
            mc.replace("{"
                    + "  " + HttpUrlConnectionInstrumentor.hookCode + ".interceptResponseHeaders(this, this.responses);"
                    + "  $_ = $proceed($$);"
                    + "}");
          } else if ("getInputStream".equals(method)) {
            // The stream from the original call is handed to createStreamWrapper, and the caller
            // reads through what it returns.
            mc.replace("{"
                    + "  $_ = " + HttpUrlConnectionInstrumentor.hookCode + ".createStreamWrapper(this, $proceed($$));"
                    + "}");
          }
        } catch (Exception e) {
          // A failing replace is logged and not thrown, so the edit of other call sites in
          // getInputStream goes on.
          LOG.error("Exception instrumenting getInputStream", e);
        }
      }
    });
  }

}
