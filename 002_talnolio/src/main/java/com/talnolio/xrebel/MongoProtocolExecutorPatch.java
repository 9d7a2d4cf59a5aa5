/*
 * Rewrites a protocol executor class so each protocol execution reports to the inherited callback
 * class. It hands twenty protocol method names to the inherited instrumentMethods, then replaces
 * executeProtocol and, when async support is enabled, executeProtocolAsync with bodies that
 * delegate to a copy of the original method. Each rewritten body brackets the call with
 * onStartCall and onEndCall and reports exceptions through onError before rethrowing them
 * unchanged.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.JavassistNames;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.mongodb3.sdk.XrMongoDBProtocol;
import com.talnolio.xrebel.sdk.LoggerFactory;

public class MongoProtocolExecutorPatch extends AbstractMongoInstrumentor {

  private final boolean asyncEnabled;

  public MongoProtocolExecutorPatch(boolean asyncEnabled) {
    this.asyncEnabled = asyncEnabled;
  }

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass c) throws CannotCompileException, NotFoundException {
    final String[] protocolMethods = new String[]{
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
    };

    // The ten asynchronous names are passed whether or not asyncEnabled is set.
    instrumentMethods(c, SetFactory.of(protocolMethods));

    {
      // executeProtocol
      CtMethod m = c.getDeclaredMethod("executeProtocol");

      // The copy keeps the original code under another name, so the new body can call it with $$,
      // which forwards every original argument.
      CtMethod copy = JavassistNames.copyMethod(m);

      // The first argument $1 goes to onExecute only after the original call returns, followed by
      // onReturn with the result; a first argument of another type is logged as a warning and the
      // call still completes. Declaring retval with the copy's return type requires
      // executeProtocol to return a value.
      String body = "{" +
          "  try {" +
          "    " + callbackClass + ".onStartCall(this);" +
          "    " + copy.getReturnType().getName() + " retval = " + copy.getName() + "($$);" +
          "    if ($1 instanceof " + XrMongoDBProtocol.class.getName() + ") {" +
          "      " + callbackClass + ".onExecute((" + XrMongoDBProtocol.class.getName() + ") $1);" +
          "    } else {" +
          "      " + LoggerFactory.class.getName() + ".getLogger(\"MongoDB\").warn(\"Unsupported protocol class {}\", $1.getClass());" +
          "    }" +
          "    " + callbackClass + ".onReturn(retval);" +
          "    return retval;" +
          "  } catch (Exception __xr__ex) {" +
          "    " + callbackClass + ".onError(__xr__ex, \"executeProtocol\");" +
          "    throw __xr__ex;" +
          "  } finally {" +
          "    " + callbackClass + ".onEndCall();" +
          "  }" +
          "}";
      m.setBody(body);
    }

    if (asyncEnabled) {
      // getDeclaredMethod throws NotFoundException when the class has no executeProtocolAsync, so
      // asyncEnabled must be false for such classes.
      CtMethod m = c.getDeclaredMethod("executeProtocolAsync");

      CtMethod copy = JavassistNames.copyMethod(m);

      // Unlike the synchronous body, onExecute runs before the delegated call and no onReturn is
      // made; the copy's result is returned directly.
      String body = "{" +
          "  try {" +
          "    " + callbackClass + ".onStartCall(this);" +
          "    if ($1 instanceof " + XrMongoDBProtocol.class.getName() + ") {" +
          "      " + callbackClass + ".onExecute((" + XrMongoDBProtocol.class.getName() + ") $1);" +
          "    } else {" +
          "      " + LoggerFactory.class.getName() + ".getLogger(\"MongoDB\").warn(\"Unsupported protocol class {}\", $1.getClass());" +
          "    }" +
          "    return " + copy.getName() + "($$);" +
          "  } catch (Exception __xr__ex) {" +
          "    " + callbackClass + ".onError(__xr__ex, \"executeProtocolAsync\");" +
          "    throw __xr__ex;" +
          "  } finally {" +
          "    " + callbackClass + ".onEndCall();" +
          "  }" +
          "}";
      m.setBody(body);
    }

  }

}
