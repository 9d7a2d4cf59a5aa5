/*
 * Instruments a MongoDB write path so each insert, update and remove message carries its documents
 * and its collection name, and for update and remove also its query. Exceptions in a __find method
 * are reported to the collector. OutMessage first gains the fields for these values and the
 * XrMongoDBMessage interface. Each write method gets two rewrites, one for OutMessage factory
 * calls and one for direct constructions, covering both ways the method may build the message. An
 * error is logged if none of the targeted methods is found.
 */
package com.talnolio.xrebel;

import static com.talnolio.xrebel.MongoPatchUtil.hasMethodCall;
import static com.talnolio.xrebel.MongoPatchUtil.replaceMethodCall;
import static com.talnolio.xrebel.MongoPatchUtil.replaceNewExpr;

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
import com.talnolio.xrebel.sdk.io.mongodb.NamespaceHelper;
import com.talnolio.xrebel.sdk.io.mongodb.XrMongoDBMessage;
import com.talnolio.xrebel.sdk.util.Rethrower;

public class MongoWriteMessagePatcher extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // A duplicate on any of these fields ends the block, so in that case later fields and the
    // interface are not added by this call.
    try {
      CtClass om = classPool.get("com.mongodb.OutMessage");
      CtField objects = CtField.make("public Object __xr__objects;", om);
      om.addField(objects);
      CtField name = CtField.make("public String __xr__collectionName;", om);
      om.addField(name);
      CtField query = CtField.make("public com.mongodb.DBObject __xr__query;", om);
      om.addField(query);
      om.addInterface(classPool.get(XrMongoDBMessage.class.getName()));
    } catch (DuplicateMemberException e) {}

    // This is expression text, not a value: it is spliced into the constructor rewrites and reads
    // the class's _fullNameSpace each time they run.
    String collName = NamespaceHelper.class.getName() + ".dropFirst(_fullNameSpace);";

    CtMethod[] declaredMethods = ctClass.getDeclaredMethods();

    boolean found = false;

    for (CtMethod method : declaredMethods) {
      if ("insert".equals(method.getName())) {
        found = true;

        // Picks the expression for the documents: an array first parameter is wrapped with
        // Arrays.asList(arr), and otherwise the variable list is used as it is.
        String objs = method.getParameterTypes()[0].isArray() ? "java.util.Arrays.asList(arr)" : "list";

        replaceMethodCall(method, "com.mongodb.OutMessage", "insert", "{" +
          "  com.mongodb.OutMessage __xr__om = $proceed($$);" +
          "  __xr__om.__xr__objects = " + objs + ";" +
          "  $_ = __xr__om;" +
          "}");

        // Only the constructor rewrites record the collection name, which they read from
        // _fullNameSpace.
        replaceNewExpr(method, "com.mongodb.OutMessage", "{" +
          "  com.mongodb.OutMessage __xr__om = $proceed($$);" +
          "  __xr__om.__xr__collectionName = " + collName + ";" +
          "  __xr__om.__xr__objects = " + objs + ";" +
          "  $_ = __xr__om;" +
          "}");
      } else if ("update".equals(method.getName())) {
        found = true;

        replaceMethodCall(method, "com.mongodb.OutMessage", "update", "{" +
          "  com.mongodb.OutMessage __xr__om = $proceed($$);" +
          "  __xr__om.__xr__objects = o;" +
          "  $_ = __xr__om;" +
          "}");

        // For update, o is stored as the documents and query as the query.
        replaceNewExpr(method, "com.mongodb.OutMessage", "{" +
          "  com.mongodb.OutMessage __xr__om = $proceed($$);" +
          "  __xr__om.__xr__collectionName = " + collName + ";" +
          "  __xr__om.__xr__query = query;" +
          "  __xr__om.__xr__objects = o;" +
          "  $_ = __xr__om;" +
          "}");
      } else if ("remove".equals(method.getName())) {
        found = true;

        replaceMethodCall(method, "com.mongodb.OutMessage", "remove", "{" +
          "  com.mongodb.OutMessage __xr__om = $proceed($$);" +
          "  __xr__om.__xr__objects = o;" +
          "  $_ = __xr__om;" +
          "}");

        // For remove, o is stored as the query, while the factory-call rewrite above stores it as
        // the documents.
        replaceNewExpr(method, "com.mongodb.OutMessage", "{" +
          "  com.mongodb.OutMessage __xr__om = $proceed($$);" +
          "  __xr__om.__xr__collectionName = " + collName + ";" +
          "  __xr__om.__xr__query = o;" +
          "  $_ = __xr__om;" +
          "}");
      } else if ("__find".equals(method.getName()) && hasMethodCall(method, "com.mongodb.MongoException", "parse")) {
        found = true;

        // Reached only for a __find that calls MongoException.parse. The catch reports any
        // Exception to the collector and passes it to Rethrower, and return null is there because
        // catch code must end in a return or a throw.
        method.addCatch(
          "{" +
            "  $e.getStackTrace();" +
            "  " + inject(MongoDBCollector.class) + ".registerException($e);" +
            "  " + Rethrower.class.getName() + ".rethrow($e);" +
            "  return null;" +
            "}",
          classPool.get("java.lang.Exception"));
      }
    }

    if (!found) {
      LoggerFactory.getLogger("MongoDB").error("Patching MongoDB failed, did not find method to patch");
    }
  }
}
