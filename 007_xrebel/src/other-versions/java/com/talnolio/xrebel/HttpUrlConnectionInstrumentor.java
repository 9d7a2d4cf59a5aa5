/*
 * Instruments the JDK's HttpURLConnection implementation so the HttpucCollector singleton follows
 * each request. Constructors register the connection, plainConnect starts the request and reports
 * IOExceptions, writeRequests hands over body and headers before they are sent, and the response
 * input method reports response headers before the response code is read. The protected helpers
 * are reused by the WebLogic subclasses on their connect methods.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtConstructor;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.io.httpuc.HttpucCollector;
import com.talnolio.xrebel.sdk.remote.RemoteEventServiceUtils;

import java.io.IOException;
import java.util.UUID;

public class HttpUrlConnectionInstrumentor extends AbstractBytecodeTransformer {

  /**
   * Java source text, not a value: it is pasted into injected code, so each hook finds the
   * collector at run time.
   */
  protected static final String collectorExpression = HttpucCollector.class.getName() + ".getInstance()";

  /**
   * When true, constructors also pass the UUID from initWrapper to the remote event service.
   */
  private final boolean remoteEventsEnabled;

  public HttpUrlConnectionInstrumentor(boolean remoteEventsEnabled) {
    this.remoteEventsEnabled = remoteEventsEnabled;
  }

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc)
      throws CannotCompileException, NotFoundException {
    instrumentConstructors(cc);

    // Registers IOExceptions as request errors
    instrumentRequestMethod(pool, cc.getDeclaredMethod("plainConnect"));

    // intercept the request body and headers as they are written
    cc.getDeclaredMethod("writeRequests").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall mc) throws CannotCompileException {
        // The body bytes are taken with toByteArray from the buffer just before its close runs.
        if ("sun.net.www.http.PosterOutputStream".equals(mc.getClassName())
            && "close".equals(mc.getMethodName())) {
          mc.replace("{"
              + "  " + collectorExpression + ".interceptRequestBody(this, $0.toByteArray());"
              + "  $_ = $proceed($$);"
              + "}");
        } else if ("sun.net.www.http.HttpClient".equals(mc.getClassName())
                && "writeRequests".equals(mc.getMethodName())) {
          mc.replace("{"
                  + "  " + collectorExpression + ".interceptRequestHeaders(this, this.requests);"
                  + "  $_ = $proceed($$);"
                  + "}");
        }
      }
    });

    // getInputStream0 is tried first; if the class lacks it, getInputStream is edited, and if that
    // is missing too the NotFoundException propagates.
    try {
      CtMethod getInputStream0 = cc.getDeclaredMethod("getInputStream0");
      instrumentResponseCodeMethod(getInputStream0);
    } catch (NotFoundException e) {
      instrumentResponseCodeMethod(cc.getDeclaredMethod("getInputStream"));
    }
  }

  protected void instrumentRequestMethod(ClassPool pool, CtMethod connect) throws CannotCompileException, NotFoundException {
    // startRequest runs at method entry, before any connect work.
    connect.insertBefore("{  " + collectorExpression + ".startRequest(this);" + "}");
    // The catch covers the whole method body; rethrowing ex leaves the caller's exception
    // unchanged.
    connect.addCatch("{"
            + "  " + collectorExpression + ".registerError(this, ex);"
            + "  throw ex;"
            + "}", pool.get(IOException.class.getName())
            , "ex");
  }

  protected void instrumentConstructors(CtClass cc) throws CannotCompileException {
    // Stays empty when remote events are off, so concatenation adds nothing.
    String remoteCall = "";
    if (remoteEventsEnabled)  {
      remoteCall = RemoteEventServiceUtils.class.getName() + ".getInstance().beforeCall(this, __xr__uuid);";
    }
    // instrument every constructor that calls super
    for (CtConstructor constructor : cc.getConstructors()) {
      // Constructors that delegate through this(...) are skipped; each construction ends in
      // exactly one super-calling constructor, so initWrapper runs once per object.
      if (constructor.callsSuper()) {
        // __xr__uuid is a local of this inserted block, which is why remoteCall must sit inside
        // the same braces.
        constructor.insertAfter("{"
                        + UUID.class.getName() + " __xr__uuid = " + collectorExpression +".initWrapper(this);"
                        + remoteCall
                        + "}");
      }
    }
  }

  private void instrumentResponseCodeMethod(CtMethod method) throws CannotCompileException {
    // intercept response headers before getResponseCode is called
    method.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall mc) throws CannotCompileException {
        // Matches on name alone, so every getResponseCode call in the method gets the header hook.
        if ("getResponseCode".equals(mc.getMethodName())) {
          mc.replace("{"
                  + "  " + HttpucCollector.class.getName() + ".getInstance().interceptResponseHeaders(this, this.responses);"
                  + "  $_ = $proceed($$);"
                  + "}");
        }
      }
    });
  }

}
