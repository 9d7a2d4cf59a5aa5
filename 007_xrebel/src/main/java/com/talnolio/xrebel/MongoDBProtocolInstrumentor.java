/*
 * Instruments the class that runs MongoDB protocols. Every declared method named in the list gets
 * the inherited wrapper. executeProtocol, and executeProtocolAsync when enabled, get their own
 * wrappers that also pass the first argument to onExecute when it implements XrMongoDBProtocol,
 * which the enhancer classes add; other argument classes are logged as unsupported. Each wrapper
 * calls onStartCall, does the work, and calls onEndCall in finally.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.mongodb3.sdk.XrMongoDBProtocol;

public class MongoDBProtocolInstrumentor extends AbstractMongoDBInstrumentor
{
  /**
   * Set at construction; when false, executeProtocolAsync keeps its original body.
   */
  private final boolean instrumentAsync;

  public MongoDBProtocolInstrumentor(boolean instrumentAsync)
  {
    this.instrumentAsync = instrumentAsync;
  }

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass clazz) throws CannotCompileException, NotFoundException
  {
    // Listed names that the class does not declare are skipped without error, so the same list
    // covers classes with or without the Async variants.
    instrumentMethods(
      clazz, 
      SetFactory.setOf(new String[] { "insert", "update", "delete", "insertCommand", "updateCommand", "deleteCommand", 
      "command", "query", "getMore", "killCursor", 
      "insertAsync", "updateAsync", "deleteAsync", "insertCommandAsync", 
      "updateCommandAsync", "deleteCommandAsync", "commandAsync", "queryAsync", 
      "getMoreAsync", 
      "killCursorAsync" }));

    // getDeclaredMethod throws NotFoundException when the method is absent, which ends process
    // before anything below runs.
    CtMethod executionMethod = clazz.getDeclaredMethod("executeProtocol");
    CtMethod executionMethodCopy = JavassistNames.copyMethod(executionMethod);
    // The original runs first, then onExecute, then onReturn. If the original throws, onExecute
    // and onReturn are skipped and the exception goes to onError and is rethrown.
    executionMethod.setBody(
      "{  try {    " + registryAccessor + ".onStartCall(this);" + "    " + executionMethodCopy.getReturnType().getName() + " retval = " + executionMethodCopy.getName() + "($$);" + "    if ($1 instanceof " + XrMongoDBProtocol.class.getName() + ") {" + "      " + registryAccessor + ".onExecute((" + XrMongoDBProtocol.class.getName() + ") $1);" + "    } else {" + "      " + LoggerFactory.class.getName() + ".getLogger(\"MongoDB\").warn(\"Unsupported protocol class {}\", $1.getClass());" + "    }" + "    " + registryAccessor + ".onReturn(retval);" + "    return retval;" + "  } catch (Exception __xr__ex) {" + "    " + registryAccessor + ".onError(__xr__ex, \"executeProtocol\");" + "    throw __xr__ex;" + "  } finally {" + "    " + registryAccessor + ".onEndCall();" + "  }" + "}");

    if (this.instrumentAsync) {
      CtMethod asyncExecutionMethod = clazz.getDeclaredMethod("executeProtocolAsync");
      CtMethod asyncExecutionMethodCopy = JavassistNames.copyMethod(asyncExecutionMethod);
      // Here onExecute runs before delegating, and the result is returned without onReturn.
      // onEndCall fires when this method returns, which can be before any work started by the call
      // has completed.
      asyncExecutionMethod.setBody(
        "{  try {    " + registryAccessor + ".onStartCall(this);" + "    if ($1 instanceof " + XrMongoDBProtocol.class.getName() + ") {" + "      " + registryAccessor + ".onExecute((" + XrMongoDBProtocol.class.getName() + ") $1);" + "    } else {" + "      " + LoggerFactory.class.getName() + ".getLogger(\"MongoDB\").warn(\"Unsupported protocol class {}\", $1.getClass());" + "    }" + "    return " + asyncExecutionMethodCopy.getName() + "($$);" + "  } catch (Exception __xr__ex) {" + "    " + registryAccessor + ".onError(__xr__ex, \"executeProtocolAsync\");" + "    throw __xr__ex;" + "  } finally {" + "    " + registryAccessor + ".onEndCall();" + "  }" + "}");
    }
  }
}
