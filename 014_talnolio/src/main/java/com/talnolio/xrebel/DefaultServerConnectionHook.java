/*
 * Instruments a connection class so each protocol execution reports to a collector. The listed
 * CRUD, command and cursor methods and their Async forms go to the inherited wrapMatchingMethods
 * whatever asyncEnabled is; executeProtocol, and executeProtocolAsync only when asyncEnabled is
 * true, get new bodies that call a copy of the original method. Collector calls are emitted as
 * source text through the inherited collectorCallExpression.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.mongodb3.sdk.XrMongoDBProtocol;
import com.talnolio.xrebel.JavassistNames;

public class DefaultServerConnectionHook extends MethodWrapperProcessor {
  private final boolean asyncEnabled;

  public DefaultServerConnectionHook(boolean asyncEnabled) {
    this.asyncEnabled = asyncEnabled;
  }

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws CannotCompileException, NotFoundException {
    wrapMatchingMethods(cc, StringSets.of(new String[]{
      "insert",
      "update",
      "delete",
      "insertCommand",
      "updateCommand",
      "deleteCommand",
      "command",
      "query",
      "getMore",
      "killCursor",

      "insertAsync",
      "updateAsync",
      "deleteAsync",
      "insertCommandAsync",
      "updateCommandAsync",
      "deleteCommandAsync",
      "commandAsync",
      "queryAsync",
      "getMoreAsync",
      "killCursorAsync"
    }));

    // Sync order: onStartCall, the original call, onExecute for an XrMongoDBProtocol argument or a
    // warning for any other, then onReturn; if the original throws, onExecute is skipped and
    // onError runs before the rethrow. Only Exception is caught, so an Error bypasses onError,
    // while onEndCall runs on every exit through finally.
    for (CtMethod m : cc.getDeclaredMethods("executeProtocol")) {
      CtMethod orig = JavassistNames.copyMethod(m);

      // In Javassist body syntax $$ forwards all original arguments and $1 is the protocol
      // argument.
      m.setBody("{" +
        "  try {" +
        "    " + collectorCallExpression + ".onStartCall(this);" +
        "    " + orig.getReturnType().getName() + " retval = " + orig.getName() + "($$);" +
        "    if ($1 instanceof " + XrMongoDBProtocol.class.getName() + ") {" +
        "      " + collectorCallExpression + ".onExecute((" + XrMongoDBProtocol.class.getName() + ") $1);" +
        "    } else {" +
        "      " + LoggerFactory.class.getName() + ".getLogger(\"MongoDB\").warn(\"Unsupported protocol class {}\", $1.getClass());" +
        "    }" +
        "    " + collectorCallExpression + ".onReturn(retval);" +
        "    return retval;" +
        "  } catch (Exception __xr__ex) {" +
        "    " + collectorCallExpression + ".onError(__xr__ex, \"executeProtocol\");" +
        "    throw __xr__ex;" +
        "  } finally {" +
        "    " + collectorCallExpression + ".onEndCall();" +
        "  }" +
        "}"
      );
    }

    if (asyncEnabled) {
      // Here onExecute runs before the original is called and no onReturn is emitted; the
      // original's result is returned directly.
      for (CtMethod m : cc.getDeclaredMethods("executeProtocolAsync")) {
        CtMethod orig = JavassistNames.copyMethod(m);

        m.setBody("{" +
          "  try {" +
          "    " + collectorCallExpression + ".onStartCall(this);" +
          "    if ($1 instanceof " + XrMongoDBProtocol.class.getName() + ") {" +
          "      " + collectorCallExpression + ".onExecute((" + XrMongoDBProtocol.class.getName() + ") $1);" +
          "    } else {" +
          "      " + LoggerFactory.class.getName() + ".getLogger(\"MongoDB\").warn(\"Unsupported protocol class {}\", $1.getClass());" +
          "    }" +
          "    return " + orig.getName() + "($$);" +
          "  } catch (Exception __xr__ex) {" +
          "    " + collectorCallExpression + ".onError(__xr__ex, \"executeProtocolAsync\");" +
          "    throw __xr__ex;" +
          "  } finally {" +
          "    " + collectorCallExpression + ".onEndCall();" +
          "  }" +
          "}"
        );
      }
    }
  }
}
