/*
 * Applies the connection instrumentation to a WebLogic HTTP client class whose methods have other
 * names. Constructors and connect get the inherited hooks, writeRequests reports headers and the
 * buffered request body, and getInputStream reports response headers and wraps the stream it gets
 * from an inner getInputStream call. All hooks go through the hookCode collector expression
 * inherited from HttpUrlConnectionInstrumentor.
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

public class WeblogicHttpInstrumentor extends HttpUrlConnectionInstrumentor {

  private static final Logger logger = LoggerFactory.getLogger("HTTP");

  public WeblogicHttpInstrumentor(boolean remoteEnabled) {
    super(remoteEnabled);
  }

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) 
    throws CannotCompileException, NotFoundException 
  {
    // Unlike the parent, connect is the method hooked for request start and failure, and
    // getInputStream is patched directly with no getInputStream0 fallback.
    instrumentConstructors(cc);
    instrumentRequestMethod(pool, cc.getDeclaredMethod("connect"));
    instrumentWriteRequests(cc);
    instrumentGetInputStream(cc);
  }

  private void instrumentWriteRequests(CtClass cc) throws CannotCompileException, NotFoundException {
    // instrument request, method calls for correct method
    cc.getDeclaredMethod("writeRequests").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // The body is reported when the buffered bytes are written out through writeTo, and the
        // headers when MessageHeader.print is called; both checks need class and method name, so
        // other calls stay untouched.
        if ("weblogic.utils.io.UnsyncByteArrayOutputStream".equals(m.getClassName()) && "writeTo".equals(m.getMethodName())) {
          m.replace("{"
                  + "  " + hookCode + ".interceptRequestBody(this, $0.toByteArray());"
                  + "  $_ = $proceed($$);"
                  + "}");
        } else if ("weblogic.net.http.MessageHeader".equals(m.getClassName()) && "print".equals(m.getMethodName())) {
          // we need to collect this info regardless of whether it is a post or not
          m.replace("{"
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
      public void edit(MethodCall m) throws CannotCompileException {
        // Any exception from replace is logged and swallowed, so one failing call site does not
        // stop the rest of getInputStream from being patched.
        try {
          String mname = m.getMethodName();
          if ("getResponseCode".equals(mname)) {
            m.replace("{"
                    + "  " + hookCode + ".interceptResponseHeaders(this, this.responses);"
                    + "  $_ = $proceed($$);"
                    + "}");
          } else if ("getInputStream".equals(mname)) {
            // The stream returned by the inner getInputStream call is swapped for the result of
            // createStreamWrapper, so the caller of the patched method reads through the wrapper.
            m.replace("{"
                    + "  $_ = " + hookCode + ".createStreamWrapper(this, $proceed($$));"
                    + "}");
          }
        } catch (Exception e) {
          logger.error("Exception instrumenting getInputStream", e);
        }
      }
    });
  }
}
