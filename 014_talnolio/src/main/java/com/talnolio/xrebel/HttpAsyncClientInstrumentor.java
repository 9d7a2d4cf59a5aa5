/*
 * Rewrites an async HTTP exchange handler with Javassist so that each stage of a request is
 * reported to the plugin returned by HttpAsyncClientCoreModule.getPlugin: the connection request,
 * request body encoding, response body decoding, the received response, failure and completion.
 * Every hook is pasted in as source text built around one hookCode expression, which finds the
 * plugin through the patched class's own class loader at runtime. Every snippet keys its calls on
 * this.state.getMainRequest(), so the target class must have a state field with that method and,
 * for two of the hooks, a requestProducer field. Methods are looked up by exact name, and a
 * missing one ends processing with NotFoundException, except for the failure callback, which has a
 * second name to try.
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
import com.talnolio.xrebel.sdk.io.httpasyncclient.HttpAsyncClientCoreModule;
import com.talnolio.xrebel.JavassistNames;

public class HttpAsyncClientInstrumentor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) 
    throws CannotCompileException, NotFoundException 
  {
    // hookCode is Java source, not a value: it is pasted into each snippet and evaluated inside
    // the patched class, where getClass() is the class of the instrumented object.
    final String hookCode = HttpAsyncClientCoreModule.class.getName() + ".getPlugin(getClass().getClassLoader())";

    // The import lets the snippets below name ContentEncoder and ContentDecoder without a package
    // prefix; the package name is assembled by JavassistNames.dotJoin from the two parts given.
    pool.importPackage(JavassistNames.dotJoin("org.apache", "http.nio"));

    CtMethod start = cc.getDeclaredMethod("start");
    start.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Only requestConnection calls inside start are replaced; the plugin is told the request
        // has started before the original call runs through $proceed with its original arguments.
        if ("requestConnection".equals(m.getMethodName())) {
          m.replace("{"
                  + "  " + hookCode + ".startAsyncRequest(this.state.getMainRequest(), this.requestProducer.getTarget());"
                  + "   $proceed();"
                  + "}");
        }
      }
    });

    CtMethod produceContent = cc.getDeclaredMethod("produceContent");
    produceContent.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // The inner produceContent call receives a wrapped encoder in place of its second
        // argument, $_ keeps the original return value, and writeRequestContent runs after the
        // call so the wrapper has already seen what was written.
        if (m.getMethodName().equals("produceContent")) {
          m.replace("{"
                  + "  ContentEncoder wrapper = (ContentEncoder) " + hookCode + ".wrapContentEncoder($2);"
                  + "  $_ = $proceed($1, wrapper, $3);"
                  + "   " + hookCode + ".writeRequestContent(this.state.getMainRequest(), wrapper);"
                  + "  }");
        }
      }
    });

    CtMethod consumeContent = cc.getDeclaredMethod("consumeContent");
    consumeContent.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Mirrors the produceContent hook for the response side, with the wrapped decoder reported
        // through writeResponseContent.
        if (m.getMethodName().equals("consumeContent")) {
          m.replace("{"
                  + "  ContentDecoder wrapper = (ContentDecoder) " + hookCode + ".wrapContentDecoder($2);"
                  + "  $_ = $proceed($1, wrapper, $3);"
                  + "   " + hookCode + ".writeResponseContent(this.state.getMainRequest(), wrapper);"
                  + "  }");
        }
      }
    });

    // Passing true makes Javassist run this code as a finally block, so it also runs when
    // responseReceived throws; a pending redirect is reported as a new request with a null target
    // before the response $1 is reported for the main request.
    cc.getDeclaredMethod("responseReceived").insertAfter(
            "{"
            + "   if (this.state.getRedirect() != null) {"
            + "   " + hookCode + ".startAsyncRequest(this.state.getRedirect(), null);"
            + "   }"
            + "   " + hookCode + ".afterReceiveResponse(this.state.getMainRequest(), $1);"
            + "  }",
            true);

    // The failure callback is looked up as executionFailed and, if the class declares no such
    // method, as failed.
    CtMethod executionFailed;
    try {
      executionFailed = cc.getDeclaredMethod("executionFailed");
    } catch (NotFoundException e) {
      executionFailed = cc.getDeclaredMethod("failed");
    }
    // Runs before the original failure handling and sends the plugin the full sequence in order:
    // start, a null response, the exception $1, then done.
    executionFailed.insertBefore(
            "{"
            + "   " + hookCode + ".startAsyncRequest(this.state.getMainRequest(), this.requestProducer.getTarget());"
            + "   " + hookCode + ".afterReceiveResponse(this.state.getMainRequest(), null);"
            + "   " + hookCode + ".registerException(this.state.getMainRequest(), $1);"
            + "   " + hookCode + ".requestDone(this.state.getMainRequest());"
            + "  }"
            );

    // requestDone is reported on entry, before the original responseCompleted body runs.
    cc.getDeclaredMethod("responseCompleted").insertBefore(
            "{"
            + "   " + hookCode + ".requestDone(this.state.getMainRequest());"
            + "  }"
            );
  }
}
