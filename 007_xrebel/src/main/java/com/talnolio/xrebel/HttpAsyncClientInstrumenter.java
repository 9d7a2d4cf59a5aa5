/*
 * Instruments an async HTTP exchange handler so that a plugin sees each request's lifecycle:
 * start, request body, response body, response headers, failure and completion. The plugin is
 * looked up from the instrumented object's class loader each time a snippet runs. The snippets
 * read the handler's state and requestProducer fields. The class must declare start,
 * produceContent, consumeContent, responseReceived, responseCompleted and either executionFailed
 * or failed, or process throws NotFoundException.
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
import com.talnolio.xrebel.sdk.io.httpasyncclient.HttpAsyncClientCoreModule;

public class HttpAsyncClientInstrumenter extends AbstractBytecodeTransformer {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    // This is source text, not a value: it is compiled into each snippet and evaluated inside the
    // instrumented class, so getClass() is the handler's class.
    final String pluginExpression = HttpAsyncClientCoreModule.class.getName() + ".getPlugin(" + "getClass().getClassLoader())";

    // The imported package lets the injected casts name ContentEncoder and ContentDecoder
    // unqualified.
    pool.importPackage(JavassistNames.dotJoin("org.apache", "http.nio"));

    // Every requestConnection call inside start is preceded by startAsyncRequest with the main
    // request and target. $proceed() passes no arguments, so it fits a no-argument
    // requestConnection.
    clazz.getDeclaredMethod("start").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("requestConnection".equals(m.getMethodName())) {
          String code = "{"
              + "  " + pluginExpression + ".startAsyncRequest(this.state.getMainRequest(), this.requestProducer.getTarget()); "
              + "  $proceed();"
              + "}";
          m.replace(code);
        }
      }
    });
    // The encoder in the second argument is swapped for the plugin's wrapper before the real call,
    // and the same wrapper goes to writeRequestContent afterwards. $_ keeps the original return
    // value.
    clazz.getDeclaredMethod("produceContent").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("produceContent")) {
          String code = "{"
              + "  ContentEncoder wrapper = (ContentEncoder) " + pluginExpression + ".wrapContentEncoder($2); "
              + " $_ = $proceed($1, wrapper, $3); "
              + "  " + pluginExpression + ".writeRequestContent(this.state.getMainRequest(), wrapper); "
              + " }";
          m.replace(code);
        }
      }
    });
    // Mirrors the encoder step for responses: the decoder is wrapped before the call, then passed
    // to writeResponseContent.
    clazz.getDeclaredMethod("consumeContent").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("consumeContent")) {
          String code = "{"
              + "  ContentDecoder wrapper = (ContentDecoder) " + pluginExpression + ".wrapContentDecoder($2); "
              + " $_ = $proceed($1, wrapper, $3); "
              + "  " + pluginExpression + ".writeResponseContent(this.state.getMainRequest(), wrapper); "
              + " }";
          m.replace(code);
        }
      }
    });
    // The true flag makes this run as a finally block, so it also runs when the body throws. A
    // pending redirect is reported as a new request with a null target before afterReceiveResponse
    // gets $1.
    clazz.getDeclaredMethod("responseReceived").insertAfter(""
      + "{"
      + "   if (this.state.getRedirect() != null) { "
      + "  " + pluginExpression + ".startAsyncRequest(this.state.getRedirect(), null); "
      + "  } "
      + "  " + pluginExpression + ".afterReceiveResponse(this.state.getMainRequest(), $1); "
      + " }", true);
    // Falls back to "failed" when "executionFailed" is absent. If neither exists, the second
    // NotFoundException escapes process.
    CtMethod failM;
    try {
      failM = clazz.getDeclaredMethod("executionFailed");
    } 
    catch (NotFoundException e) {
      failM = clazz.getDeclaredMethod("failed");
    }
    // On failure the plugin receives the full sequence of start, null response, exception and
    // done, so the failed request is still closed out on the plugin side.
    failM.insertBefore(""
      + "{"
      + "" + pluginExpression + ".startAsyncRequest(this.state.getMainRequest(), this.requestProducer.getTarget()); "
      + "  " + pluginExpression + ".afterReceiveResponse(this.state.getMainRequest(), null); "
      + "  " + pluginExpression + ".registerException(this.state.getMainRequest(), $1); "
      + "  " + pluginExpression + ".requestDone(this.state.getMainRequest()); "
      + " }");
    // requestDone runs before the original responseCompleted body.
    clazz.getDeclaredMethod("responseCompleted").insertBefore(""
      + "{"
      + "" + pluginExpression + ".requestDone(this.state.getMainRequest()); "
      + " }");
  }
  
}
