/*
 * Rewrites methods of the class it is given so that Redis sends, connects, flushes and reply reads
 * are timed with a Stopwatch and reported to RedisCollector. Each target method is edited with a
 * Javassist ExprEditor, which swaps selected inner calls for source snippets in which $proceed($$)
 * runs the original call. Failures are reported with their exception and then rethrown through
 * Rethrower. Some target methods must exist or process fails with NotFoundException; others are
 * skipped when absent. The snippets refer to the enclosing method's cmd and args variables by
 * name, so the instrumented methods must declare them.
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
import com.talnolio.xrebel.redis.sdk.RedisCollector;
import com.talnolio.xrebel.sdk.time.Stopwatch;
import com.talnolio.xrebel.sdk.util.Rethrower;

public class RedisCommandProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    // Importing the Stopwatch package lets later snippets write the simple name Stopwatch, as
    // instrumentRead and ReadDetectorEditor do; without it those snippets would not compile.
    cp.importPackage(Stopwatch.class.getPackage().getName());
    // The ProtocolCommand type is tried under three names in turn, and the first one the pool
    // finds is used. If none of them exists, the last lookup's NotFoundException leaves process.
    CtClass protocolCommand;
    try {
      protocolCommand = cp.get("redis.clients.jedis.ProtocolCommand");
    } catch (NotFoundException e) {
      try {
        protocolCommand = cp.get("redis.clients.jedis.commands.ProtocolCommand");
      } catch (NotFoundException e1) {
        protocolCommand = cp.get("redis.clients.jedis.Protocol$Command");
      }
    }

    {
      // Inside sendCommand(command, byte[][]), the inner sendCommand call is timed and reported
      // with the args array. A connect failure is also reported as a send.
      CtMethod m = clazz.getDeclaredMethod("sendCommand", new CtClass[]{protocolCommand, cp.get(byte[][].class.getName())});
      m.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          String name = m.getMethodName();
          if(name.equals("sendCommand")) {
            m.replace(buildSendSnippet("args"));
          } else if(name.equals("connect")) {
            m.replace(buildConnectSnippet("args"));
          }
        }
      });
    }

    {
      // Only sendCommand calls whose declaring class is redis.clients.jedis.Protocol are replaced
      // here, and the literal null is passed where the arguments would go.
      CtMethod m = clazz.getDeclaredMethod("sendCommand", new CtClass[]{protocolCommand});
      m.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          String name = m.getMethodName();
          if (m.getClassName().equals("redis.clients.jedis.Protocol") && name.equals("sendCommand")) {
            m.replace(buildSendSnippet("null"));
          } else if(name.equals("connect")) {
            m.replace(buildConnectSnippet("null"));
          }
        }
      });
    }

    {
      // Each inner flush call is timed. A failure registers the exception and rethrows it, so the
      // success registration with null runs only when flush returns normally.
      CtMethod m = clazz.getDeclaredMethod("flush");
      m.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if (m.getMethodName().equals("flush")) {
            m.replace("{" +
                      "  " + Stopwatch.class.getName() + " __xr__stopwatch = new " + Stopwatch.class.getName() + "();" +
                      "   try {" +
                      "    $proceed($$);" +
                      "   } catch (Exception e) {" +
                      "    e.getStackTrace();" +
                      "    " + inject(RedisCollector.class) + ".registerFlush(this, __xr__stopwatch.stop(), e); " +
                      "    " + Rethrower.class.getName() + ".rethrow(e);" +
                      "  }" +
                      "  " + inject(RedisCollector.class) + ".registerFlush(this, __xr__stopwatch.stop(), null);" +
                      "}");
          }
        }
      });
    }

    {
      try {
        // getAll(int) is optional; when it is missing, the NotFoundException is swallowed and
        // process moves on.
        CtMethod m = clazz.getDeclaredMethod("getAll", new CtClass[]{cp.get(int.class.getName())});
        instrumentRead(m);
      } catch (NotFoundException e) {
        // method is not present in every client version
      }
    }

    // These reply methods must all exist, because a missing one throws out of process and stops
    // the methods after it in this loop from being edited.
    for (String name : new String[]{"getBinaryBulkReply",
                                    "getBinaryMultiBulkReply",
                                    "getIntegerReply",
                                    "getObjectMultiBulkReply",
                                    "getOne",
                                    "getStatusCodeReply"}) {
      instrumentReply(clazz, name);
    }

    // Unlike the loop above, each of these methods is skipped silently when the class does not
    // declare it.
    for (String name : new String[]{"readProtocolWithCheckingBroken",
                                    "getRawObjectMultiBulkReply",
                                    "getIntegerMultiBulkReply"}) {
      try {
        instrumentReply(clazz, name);
      } catch (NotFoundException e) {
        // method is not present in every client version
      }
    }

  }

  /**
   * Every call named read inside the method, whatever its receiver, is wrapped by
   * ReadWrapperEditor.
   */
  private void instrumentReply(CtClass clazz, String name) throws CannotCompileException, NotFoundException {
    CtMethod m = clazz.getDeclaredMethod(name);
    m.instrument(new ReadWrapperEditor());
  }

  /**
   * argumentsRaw is pasted as source text, either "args" or "null". The original call's result
   * goes into __xr__om and is handed back through $_ only after the success report. The catch
   * block reports and rethrows, so exactly one registerSend runs per call.
   */
  private String buildSendSnippet(String argumentsRaw) {
    StringBuilder builder = new StringBuilder();
    builder.append(
      "{" +
        "   " + Stopwatch.class.getName() + " __xr__stopwatch = new " + Stopwatch.class.getName() + "();" +
        "   Object __xr__om = null;" +
        "   try {" +
        "    __xr__om = $proceed($$);" +
        "  }catch (Exception e) {" +

        "  e.getStackTrace();" +
        "  " + inject(RedisCollector.class) + ".registerSend(this, cmd.toString(), __xr__stopwatch.stop(), e, " + argumentsRaw + " );" +
      "   " + Rethrower.class.getName() + ".rethrow(e);" +
        "}" +

        inject(RedisCollector.class) + ".registerSend(this, cmd.toString(), __xr__stopwatch.stop(), null, " + argumentsRaw + " );" +
        " " +
        " $_ = __xr__om; }");
    return builder.toString();
  }

  /**
   * This snippet reports only failures. Its stopwatch is created and stopped at once rather than
   * around the connect call, and no result is assigned to $_.
   */
  private String buildConnectSnippet(String argumentsRaw) {
    StringBuilder builder = new StringBuilder();
    builder.append(
        "try {" +
        "  $proceed($$);" +
        "} catch (Exception e) {" +
        "  e.getStackTrace();" +
        "  " + inject(RedisCollector.class) + ".registerSend(this, cmd.toString(), new " + Stopwatch.class.getName() + "().stop(), e, " + argumentsRaw + " );" +
        "   " + Rethrower.class.getName() + ".rethrow(e);" +
        "}"
    );
    return builder.toString();
  }

  /**
   * Two passes run over the method. The detector first times every read call, reporting only
   * successes, and records whether it found any. Only then are add calls wrapped so that a failure
   * is registered as a read with a null result. The order matters, because readFound is set only
   * by running the first pass.
   */
  private void instrumentRead(CtMethod m) throws CannotCompileException {
    ReadDetectorEditor detector = new ReadDetectorEditor();
    m.instrument(detector);
    if (detector.readFound) {
      m.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if (m.getMethodName().equals("add")) {
            m.replace(
              "try {" +
              "  $_ = $proceed($$);" +
              "} catch (Exception e) {" +
              "  e.getStackTrace();" +
              "  " + JavassistClassBytecodeProcessor.inject(RedisCollector.class) + ".registerRead(this, null, new Stopwatch().stop(), e);" +
              "   " + Rethrower.class.getName() + ".rethrow(e);" +
              "}");

          }
        }
      });
    }
  }

  /**
   * Wraps read calls like the send snippet. On success it registers the returned object; on
   * failure it registers null together with the exception and rethrows.
   */
  private static class ReadWrapperEditor extends ExprEditor {
    public void edit(MethodCall m) throws CannotCompileException {
      if (m.getMethodName().equals("read")) {

        StringBuilder builder = new StringBuilder();
        builder.append(
          "{" +
            "   " + Stopwatch.class.getName() + " __xr__stopwatch = new " + Stopwatch.class.getName() + "();" +
            "   Object __xr__om = null;" +
            "   try {" +
            "    __xr__om = $proceed($$);" +
            "  }catch (Exception e) {" +

            "  e.getStackTrace();" +
            "  " + inject(RedisCollector.class) + ".registerRead(this, null, __xr__stopwatch.stop(), e);" +
            "   " + Rethrower.class.getName() + ".rethrow(e);" +
            "}" +

            inject(RedisCollector.class) + ".registerRead(this, __xr__om, __xr__stopwatch.stop(), null);" +
            " " +
            " $_ = __xr__om; }");
        m.replace(builder.toString());
      }
    }
  }

  /**
   * There is no try/catch here, so an exception from read passes through without being registered
   * at this point. The public readFound flag is how instrumentRead learns whether the second pass
   * is needed.
   */
  private static class ReadDetectorEditor extends ExprEditor {
    public boolean readFound = false;

    @Override
    public void edit(MethodCall m) throws CannotCompileException {
      if (m.getMethodName().equals("read")) {
        m.replace(
          "{Stopwatch __xr__stopwatch = new Stopwatch();" +
          "Object __xr__om = $proceed($$);" +
          inject(RedisCollector.class) + ".registerRead(this, __xr__om, __xr__stopwatch.stop(), null);" +
          " " +
          " $_ = __xr__om; }");
        readFound = true;
      }
    }
  }
}
