package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtConstructor;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.remote.RemoteEventServiceUtils;
import com.talnolio.xrebel.sdk.io.httpuc.HttpucCollector;

import java.io.IOException;
import java.util.UUID;

public class HttpUrlConnectionInstrumentor extends JavassistClassBytecodeProcessor {

  /**
   * Source text for reaching HttpucCollector, produced by inject and pasted into each snippet,
   * including those of subclasses.
   */
  static final String hookCode = inject(HttpucCollector.class);

  /**
   * When true, each patched constructor also calls RemoteEventServiceUtils.beforeCall with the
   * UUID returned by initWrapper.
   */
  private final boolean remoteEnabled;

  public HttpUrlConnectionInstrumentor(boolean remoteEnabled) {
    this.remoteEnabled = remoteEnabled;
  }

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) 
    throws CannotCompileException, NotFoundException 
  {
    instrumentConstructors(cc);

    // instrument request, method calls for correct method
    instrumentRequestMethod(pool, cc.getDeclaredMethod("plainConnect"));
    cc.getDeclaredMethod("writeRequests").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Both class and method name must match, so other close calls in writeRequests stay
        // untouched; the buffered body is read with toByteArray before the stream is closed.
        if ("sun.net.www.http.PosterOutputStream".equals(m.getClassName()) && "close".equals(m.getMethodName())) {
          m.replace("{"
                  + "  " + hookCode + ".interceptRequestBody(this, $0.toByteArray());"
                  + "  $_ = $proceed($$);"
                  + "}");
        } else if ("sun.net.www.http.HttpClient".equals(m.getClassName()) && "writeRequests".equals(m.getMethodName())) {
          // we need to collect this info regardless of whether it is a post or not
          m.replace("{"
                  + "  " + hookCode + ".interceptRequestHeaders(this, this.requests);"
                  + "  $_ = $proceed($$);"
                  + "}");
        }
      }
    });

    // instrument response
    try {
      // getInputStream0 is tried first and getInputStream only if that method is missing; in
      // either case only the getResponseCode calls inside it are hooked.
      instrumentResponseCode(cc.getDeclaredMethod("getInputStream0"));
    } catch (NotFoundException e) {
      instrumentResponseCode(cc.getDeclaredMethod("getInputStream"));
    }
  }

  /**
   * startRequest runs on entry, and addCatch wraps the whole method body so that any IOException
   * is first reported through registerError under the variable name ex and then rethrown, leaving
   * the caller's view unchanged.
   */
  void instrumentRequestMethod(ClassPool pool, CtMethod method)
          throws CannotCompileException, NotFoundException {
    // method call at the beginning of request
    method.insertBefore(
            "{"
            + "  " + hookCode + ".startRequest(this);"
            + "}");
    // method call to log errors if unsuccessful
    method.addCatch(
            "{"
            + "  " + hookCode + ".registerError(this, ex);"
            + "  throw ex;"
            + "}",
            pool.get(IOException.class.getName()), "ex");
  }

  void instrumentConstructors(CtClass cc) throws CannotCompileException {
    // add wrapper to HttpURLConnection object
    String _remoteCall = "";
    // When remote calls are disabled remoteCall stays empty, so the constructor snippet only
    // declares the UUID local.
    if (remoteEnabled) {
      final String remoteClass = inject(RemoteEventServiceUtils.class);
      _remoteCall = remoteClass + ".beforeCall(this, __xr__uuid);";
    }
    final String remoteCall = _remoteCall;

    for (CtConstructor ctor : cc.getConstructors()) {
      // Only constructors that call super, not ones that delegate through this(...), are patched,
      // so each object runs initWrapper once: if constructor A calls this(x) and constructor B
      // calls super(), new A runs B's hook once and A adds none.
      if (ctor.callsSuper()) {
        ctor.insertAfter("{"
                + UUID.class.getName() + " __xr__uuid = " + hookCode + ".initWrapper(this);"
                + remoteCall
                + "}");
      }
    }
  }

  private void instrumentResponseCode(CtMethod method) throws CannotCompileException {
    method.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // inject is called again here instead of reading hookCode; both produce the source text
        // for the same collector class.
        if ("getResponseCode".equals(m.getMethodName())) {
          m.replace("{"
                  + "  " + inject(HttpucCollector.class) + ".interceptResponseHeaders(this, this.responses);"
                  + "  $_ = $proceed($$);"
                  + "}");
        }
      }
    });
  }
}
