/*
 * Instruments a Jedis class so that command sends, flushes, connect failures and reply reads are
 * timed and reported to the Redis collector. process edits fixed targets in order: both
 * sendCommand overloads, flush, getAll(int), a required list of reply methods and then two
 * optional ones. Each target is edited with an ExprEditor that replaces calls inside it, and the
 * injected snippets rely on this, cmd and args of the enclosing method.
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
import com.talnolio.xrebel.sdk.io.redis.RedisCollector;
import com.talnolio.xrebel.sdk.time.Stopwatch;
import com.talnolio.xrebel.sdk.util.Rethrower;

public class RedisProtocolInstrumenter extends AbstractBytecodeTransformer {

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass implementingClass) throws CannotCompileException, NotFoundException {
    // Lets the injected source name Stopwatch without its package.
    classPool.importPackage(Stopwatch.class.getPackage().getName());

    CtClass protocolCommand;

    // Tries the interface name first and falls back to the nested Protocol$Command class; if
    // neither exists, the NotFoundException leaves process.
    try {
      protocolCommand = classPool.get("redis.clients.jedis.ProtocolCommand");
    } catch (NotFoundException e) {
      protocolCommand = classPool.get("redis.clients.jedis.Protocol$Command");
    }

    CtClass[] params2 = {
      protocolCommand,
      classPool.get(byte[][].class.getName())
    };

    // Inside sendCommand(command, byte[][]) every call named sendCommand or connect is replaced,
    // and the method's own args array is passed to the collector.
    implementingClass.getDeclaredMethod("sendCommand", params2).instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall methodCall) throws CannotCompileException {
        String mName = methodCall.getMethodName();
        if (mName.equals("sendCommand")) {
          methodCall.replace(buildSendCommandCode("args"));
        } else if (mName.equals("connect")) {
          methodCall.replace(buildConnectCode("args"));
        }
      }
    });

    CtClass[] params1 = {
      protocolCommand
    };

    // This overload has no argument array, so null is passed, and only sendCommand calls owned by
    // redis.clients.jedis.Protocol are matched.
    implementingClass.getDeclaredMethod("sendCommand", params1).instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall methodCall) throws CannotCompileException {
          String mName = methodCall.getMethodName();
          if (methodCall.getClassName().equals("redis.clients.jedis.Protocol") && mName.equals("sendCommand")) {
            methodCall.replace(buildSendCommandCode("null"));
          } else if (mName.equals("connect")) {
            methodCall.replace(buildConnectCode("null"));
          }
        }
      }
    );

    // Calls named flush inside flush() are timed; the collector gets the elapsed time with the
    // caught exception, or null when none was thrown.
    implementingClass.getDeclaredMethod("flush").instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall methodCall) throws CannotCompileException {
          String mName = methodCall.getMethodName();
          if (mName.equals("flush")) {
            methodCall.replace(
              "{  Stopwatch __xr__stopwatch = new Stopwatch();" +
              "   try {" +
              "    $proceed($$);" +
              "   } catch (Exception e) {" +
              "    e.getStackTrace();" +
              "    " + RedisCollector.class.getName() + ".getInstance().registerFlush(this, __xr__stopwatch.stop(), e); " +
              "    " + Rethrower.class.getName() + ".rethrow(e);" +
              "  }" +
              "  " + RedisCollector.class.getName() + ".getInstance().registerFlush(this, __xr__stopwatch.stop(), null); " +
              "}"
            );
          }
        }
      }
    );

    // getAll(int) gets two passes: read calls are timed first, and add calls are wrapped only if a
    // read call was found.
    CtMethod loadAll = implementingClass.getDeclaredMethod("getAll", new CtClass[] {classPool.get(int.class.getName())});
    instrumentReadAddCalls(loadAll);

    // Each of these must exist; a missing one throws NotFoundException out of process after
    // earlier targets were already edited.
    String[] methodsToWrap = {
      "getBinaryBulkReply",
      "getBinaryMultiBulkReply",
      "getIntegerMultiBulkReply",
      "getIntegerReply",
      "getObjectMultiBulkReply",
      "getOne",
      "getStatusCodeReply"
    };

    for (String name : methodsToWrap) {
      instrumentReplyMethod(implementingClass, name);
    }

    // Methods that may be absent; skipped when not found
    String[] maybeMethods = {
      "readProtocolWithCheckingBroken",
      "getRawObjectMultiBulkReply"
    };

    // A missing optional method is ignored, so the same transformer works whether or not the class
    // declares it.
    for (String name : maybeMethods) {
      try {
        instrumentReplyMethod(implementingClass, name);
      } catch (NotFoundException e) {

      }
    }

  }


  private void instrumentReplyMethod(CtClass implementingClass, String name) throws CannotCompileException, NotFoundException {
    CtMethod method = implementingClass.getDeclaredMethod(name);
    method.instrument(new ReadCallWrapper());
  }

  /**
   * argsVariable is spliced in as source text, so it must be a variable visible at the call site
   * or the literal null, and cmd must be in scope too. The result is kept in __xr__om and assigned
   * to $_ after success is reported, so callers still get the value.
   */
  private String buildSendCommandCode(String argsVariable) {
    return
      "{" +
      "   Stopwatch __xr__stopwatch = new Stopwatch();" +
      "   Object __xr__om = null;" +
      "   try {" +
      "    __xr__om = $proceed($$);" +
      "  }catch (Exception e) {" +
      "  e.getStackTrace();" +
      "  " + RedisCollector.class.getName() + ".getInstance().registerSend(this, cmd.toString(), __xr__stopwatch.stop(), e, " + argsVariable +" ); " +
      "  " + Rethrower.class.getName() + ".rethrow(e);" +
      "}" +
      RedisCollector.class.getName() + ".getInstance().registerSend(this, cmd.toString(), __xr__stopwatch.stop(), null, " + argsVariable +" ); " +
      "  $_ = __xr__om; }";
  }

  /**
   * Connects are not timed: a fresh Stopwatch is stopped at once, and only a failure is reported,
   * as a send for the current command carrying the exception.
   */
  private String buildConnectCode(String argsVariable) {
    return
      "try {" +
      "  $proceed($$);" +
      "} catch (Exception e) {" +
      "  e.getStackTrace();" +
      "  " + RedisCollector.class.getName() + ".getInstance().registerSend(this, cmd.toString(), new Stopwatch().stop(), e, " + argsVariable +" ); " +
      "  " + Rethrower.class.getName() + ".rethrow(e);" +
      "}";
  }

  /**
   * The flag editor must run first because its readFound result decides whether the add pass runs
   * at all.
   */
  private void instrumentReadAddCalls(CtMethod loadAll) throws CannotCompileException {
    ReadCallFlagEditor re = new ReadCallFlagEditor();
    loadAll.instrument(re);
    if (re.readFound) {
      loadAll.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall methodCall) throws CannotCompileException {
          String methodName = methodCall.getMethodName();
          if (methodName.equals("add")) {
            // Only failures of add are reported, as a read with a null result.
            methodCall.replace(
              "try {" +
              "  $_ = $proceed($$);" +
              "} catch (Exception e) {" +
              "  e.getStackTrace();" +
              "  " + RedisCollector.class.getName() + ".getInstance().registerRead(this, null, new Stopwatch().stop(), e); " +
              "  " + Rethrower.class.getName() + ".rethrow(e);" +
              "}");
          }
        }
      });
    }
  }

  /**
   * Unlike the getAll pass, this wrapper also catches read failures and reports them with a null
   * result before rethrowing.
   */
  private static class ReadCallWrapper extends ExprEditor {
    @Override
    public void edit(MethodCall methodCall) throws CannotCompileException {
      String methodName = methodCall.getMethodName();
      if (methodName.equals("read")) {
        methodCall.replace(
          "{" +
          "   Stopwatch __xr__stopwatch = new Stopwatch();" +
          "   Object __xr__om = null;" +
          "   try {" +
          "    __xr__om = $proceed($$);" +
          "  }catch (Exception e) {" +
          "  e.getStackTrace();" +
          "  " + RedisCollector.class.getName() + ".getInstance().registerRead(this, null, __xr__stopwatch.stop(), e); " +
          "  " + Rethrower.class.getName() + ".rethrow(e);" +
          "}" +
          RedisCollector.class.getName() + ".getInstance().registerRead(this, __xr__om, __xr__stopwatch.stop(), null); " +
          "  $_ = __xr__om; }");
      }
    }
  }

  /**
   * Times read calls and reports successes only, recording in readFound whether any read call was
   * seen.
   */
  private static class ReadCallFlagEditor extends ExprEditor {
    public boolean readFound = false;

    @Override
    public void edit(MethodCall methodCall) throws CannotCompileException {
      String methodName = methodCall.getMethodName();
      if (methodName.equals("read")) {
        methodCall.replace(
          "{Stopwatch __xr__stopwatch = new Stopwatch();" +
          "Object __xr__om = $proceed($$);" +
          RedisCollector.class.getName() + ".getInstance().registerRead(this, __xr__om, __xr__stopwatch.stop(), null); " +
          "  $_ = __xr__om; }");
        readFound = true;
      }
    }
  }
}
