/*
 * Instruments a MongoDB collection class so write messages carry their documents and command
 * failures are reported to the collector. writeWithCommandProtocol is wrapped first; it must
 * exist, because getDeclaredMethod throws NotFoundException and that ends the patch. OutMessage
 * then gains a public __xr__objects field, which the rewritten insert and update paths fill from
 * the enclosing method's arguments. The loop picks an edit by method name, and an error is logged
 * when no insert-style or update-style method is seen.
 */
package com.talnolio.xrebel;

import static com.talnolio.xrebel.MongoPatchUtil.replaceMethodCall;
import static com.talnolio.xrebel.MongoPatchUtil.replaceNewExpr;
import static com.talnolio.xrebel.MongoPatchUtil.wrapWithRegistration;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.bytecode.DuplicateMemberException;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.mongodb.MongoDBCollector;
import com.talnolio.xrebel.sdk.util.Rethrower;

public class MongoCollectionPatcher extends JavassistClassBytecodeProcessor {

  /**
   * Class name returned by inject, spliced into the generated source so that source can call the
   * collector.
   */
  private static final String collectorClassName = inject(MongoDBCollector.class);

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // "3" makes the wrapper cast the third parameter to XrMongoDBMessage and register it after the
    // call, or register it with the exception if the call throws.
    wrapWithRegistration(ctClass.getDeclaredMethod("writeWithCommandProtocol"), "3");

    // A DuplicateMemberException means the field is already there, for example added by
    // MongoWriteMessagePatcher, and the existing field is then reused.
    try {
      CtClass om = classPool.get("com.mongodb.OutMessage");
      CtField objects = CtField.make("public Object __xr__objects;", om);
      om.addField(objects);
    } catch (DuplicateMemberException e) {}

    CtMethod[] declaredMethods = ctClass.getDeclaredMethods();

    boolean found = false;

    for (CtMethod method : declaredMethods) {
      String name = method.getName();
      if ("insert".equals(name) || "insertWithWriteProtocol".equals(name)) {
        // found is set only by the insert and update branches, so aggregate or findAndModifyImpl
        // on their own still lead to the error log below.
        found = true;

        // The OutMessage.insert call still runs; its result gets the enclosing method's list
        // stored on it and is then handed back as the call's value.
        replaceMethodCall(method, "com.mongodb.OutMessage", "insert", "{" +
          "  com.mongodb.OutMessage __xr__om = $proceed($$);" +
          "  __xr__om.__xr__objects = list;" +
          "  $_ = __xr__om;" +
          "}");
      } else if ("update".equals(name) || "updateImpl".equals(name)) {
        found = true;

        replaceMethodCall(method, "com.mongodb.OutMessage", "update", "{" +
          "  com.mongodb.OutMessage __xr__om = $proceed($$);" +
          "  __xr__om.__xr__objects = o;" +
          "  $_ = __xr__om;" +
          "}");
      } else if ("aggregate".equals(name)) {
        // Reports a failing throwOnError to the collector, then passes the exception to Rethrower.
        replaceMethodCall(method, "com.mongodb.CommandResult", "throwOnError", "{" +
          "  try {" +
          "    $proceed($$);" +
          "  } catch (Exception e) {" +
          "    e.getStackTrace();" +
          "    " + collectorClassName + ".registerException(e);" +
          "    " + Rethrower.class.getName() + ".rethrow(e);" +
          "  }" +
          "}"
        );
      } else if ("findAndModifyImpl".equals(name)) {
        replaceMethodCall(method, "com.mongodb.CommandResult", "throwOnError", "{" +
          "  try {" +
          "    $proceed($$);" +
          "  } catch (Exception e) {" +
          "    e.getStackTrace();" +
          "    " + collectorClassName + ".registerException(e);" +
          "    " + Rethrower.class.getName() + ".rethrow(e);" +
          "  }" +
          "}"
        );

        // Registers each WriteConcernException as soon as it is constructed; the constructed
        // object is still returned unchanged.
        replaceNewExpr(method, "com.mongodb.WriteConcernException", "{" +
          "  Exception e = $proceed($$);" +
          "  e.getStackTrace();" +
          "    " + collectorClassName + ".registerException(e);" +
          "  $_ = e;" +
          "}"
        );
      }
    }

    if (!found) {
      LoggerFactory.getLogger("MongoDB").error("Patching MongoDB failed, did not find method to patch");
    }
  }
}
