/*
 * Reports runCommand calls to the collector and records the size of each call result on its
 * OutMessage. OutMessage gains an __xr__count field, and runCommand is found by one of two
 * descriptors. Inside runCommand, the message built by OutMessage.query is kept in a new local,
 * and DBPort.convertToCommandResult is wrapped to register that message, with any exception. Every
 * declared method named call then sets __xr__count from the size of its result.
 */
package com.talnolio.xrebel;

import static com.talnolio.xrebel.MongoPatchUtil.replaceMethodCall;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.bytecode.DuplicateMemberException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.mongodb.MongoDBCollector;
import com.talnolio.xrebel.sdk.io.mongodb.XrMongoDBMessage;
import com.talnolio.xrebel.sdk.util.Rethrower;

public class MongoRunCommandPatcher extends JavassistClassBytecodeProcessor {

  private static final String collectorClassName = inject(MongoDBCollector.class);

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtClass om = classPool.get("com.mongodb.OutMessage");
    try {
      CtField count = CtField.make("public int __xr__count;", om);
      om.addField(count);
    } catch (DuplicateMemberException e) {}

    CtMethod method = null;
    try {
      // Tries the descriptor with a ReadPreference first, then the one without; if both miss,
      // method stays null and the runCommand part is skipped.
      method = ctClass.getMethod("runCommand", "(Lcom/mongodb/DB;Lcom/mongodb/DBObject;Lcom/mongodb/ReadPreference;I)Lcom/mongodb/CommandResult;");
    } catch (NotFoundException e) {
      try {
        method = ctClass.getMethod("runCommand", "(Lcom/mongodb/DB;Lcom/mongodb/DBObject;I)Lcom/mongodb/CommandResult;");
      } catch (NotFoundException e2) {}
    }

    if (method != null) {
      // Declared before the edits because both snippets below assign or read __xr__om.
      method.addLocalVariable("__xr__om", om);

      // The convertToCommandResult wrapper reads __xr__om, so it is added only when a query call
      // was found and the local is given a value.
      if (replaceMethodCall(method, "com.mongodb.OutMessage", "query", "{ __xr__om = $proceed($$); $_=__xr__om; }")) {
        replaceMethodCall(method, "com.mongodb.DBPort", "convertToCommandResult", "{" +
          "  try {" +
          "    $_ = $proceed($$);" +
          "  } catch (Exception e) {" +
          "    e.getStackTrace();" +
          "    " + collectorClassName + ".registerOutMessage((" + XrMongoDBMessage.class.getName() + ")__xr__om, e);" +
          "    " + Rethrower.class.getName() + ".rethrow(e);" +
          "  }" +
          "  " + collectorClassName + ".registerOutMessage((" + XrMongoDBMessage.class.getName() + ")__xr__om);" +
          "}"
        );
      }
    }

    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if (m.getName().equals("call")) {
        // Each call's first parameter must be an OutMessage and its result must have size(); for
        // example, a result of size 3 sets __xr__count to 3, and only on normal return.
        m.insertAfter("{ com.mongodb.OutMessage __xr__out = $1; __xr__out.__xr__count = $_.size(); }");
      }
    }
  }
}
