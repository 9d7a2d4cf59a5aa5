/*
 * Makes MongoDB collection write methods tag the OutMessage they build with the collection name,
 * query and documents involved, and adds exception reporting to __find. process first gives
 * OutMessage three public fields and the XrMongoDBMessage interface. For each declared insert,
 * update and remove method, it then rewrites both calls to OutMessage factory methods and
 * OutMessage constructor calls, so the message is tagged whichever way it is created. found
 * records whether any write method, or a __find that calls MongoException.parse, was patched; an
 * error is logged otherwise.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.bytecode.DuplicateMemberException;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.io.mongodb.MongoDBCollector;
import com.talnolio.xrebel.sdk.io.mongodb.NamespaceHelper;
import com.talnolio.xrebel.sdk.io.mongodb.XrMongoDBMessage;
import com.talnolio.xrebel.sdk.util.Rethrower;

public class DBCollectionWritePatch extends AbstractBytecodeTransformer {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    // addField throws DuplicateMemberException when a field of that name is already on OutMessage
    // in this pool, and that exception is swallowed here.
    try {
      CtClass outMessageClass = pool.get("com.mongodb.OutMessage");
      outMessageClass.addField(CtField.make("public Object __xr__objects;", outMessageClass));
      outMessageClass.addField(CtField.make("public String __xr__collectionName;", outMessageClass));
      outMessageClass.addField(CtField.make("public com.mongodb.DBObject __xr__query;", outMessageClass));
      outMessageClass.addInterface(pool.get(XrMongoDBMessage.class.getName()));
    } catch (DuplicateMemberException e) {
      // fields already added
    }

    // Builds the source for the collection-name expression by passing the target class's
    // _fullNameSpace through NamespaceHelper.dropFirst; it is spliced into each constructor
    // replacement below.
    String namespaceValue = NamespaceHelper.class.getName() + ".dropFirst(_fullNameSpace);";
    boolean found = false;
    for (CtMethod m : cc.getDeclaredMethods()) {
      if ("insert".equals(m.getName())) {
        found = true;
        // The inserted code needs a list value for __xr__objects. An array first parameter, as in
        // insert(DBObject[] arr, ...), gives java.util.Arrays.asList(arr); any other first
        // parameter uses the name list.
        String objectList = m.getParameterTypes()[0].isArray() ?
          "java.util.Arrays.asList(arr)" : "list";

        MongoInstrumentationHelper.replaceMethodCall(m, "com.mongodb.OutMessage", "insert",
          "{" +
            "  com.mongodb.OutMessage __xr__om = $proceed($$);" +
            "  __xr__om.__xr__objects = " + objectList + ";" +
            "  $_ = __xr__om;" +
            "}"
        );

        // Covers messages built with new OutMessage(...) rather than through OutMessage.insert;
        // only this path records the collection name.
        MongoInstrumentationHelper.replaceNewExpr(m, "com.mongodb.OutMessage",
          "{" +
            "  com.mongodb.OutMessage __xr__om = $proceed($$);" +
            "  __xr__om.__xr__collectionName = " + namespaceValue + ";" +
            "  __xr__om.__xr__objects = " + objectList + ";" +
            "  $_ = __xr__om;" +
            "}"
        );
      } else if ("update".equals(m.getName())) {
        found = true;
        MongoInstrumentationHelper.replaceMethodCall(m, "com.mongodb.OutMessage", "update",
          "{" +
            "  com.mongodb.OutMessage __xr__om = $proceed($$);" +
            "  __xr__om.__xr__objects = o;" +
            "  $_ = __xr__om;" +
            "}"
        );

        // On the constructor path, update stores query as __xr__query and o as __xr__objects,
        // alongside the collection name.
        MongoInstrumentationHelper.replaceNewExpr(m, "com.mongodb.OutMessage",
          "{" +
            "  com.mongodb.OutMessage __xr__om = $proceed($$);" +
            "  __xr__om.__xr__collectionName = " + namespaceValue + ";" +
            "  __xr__om.__xr__query = query;" +
            "  __xr__om.__xr__objects = o;" +
            "  $_ = __xr__om;" +
            "}"
        );
      } else if ("remove".equals(m.getName())) {
        found = true;
        MongoInstrumentationHelper.replaceMethodCall(m, "com.mongodb.OutMessage", "remove",
          "{" +
            "  com.mongodb.OutMessage __xr__om = $proceed($$);" +
            "  __xr__om.__xr__objects = o;" +
            "  $_ = __xr__om;" +
            "}"
        );

        // On this path the remove argument o is stored as __xr__query, while the call-site
        // replacement above stores the same o in __xr__objects.
        MongoInstrumentationHelper.replaceNewExpr(m, "com.mongodb.OutMessage",
          "{" +
            "  com.mongodb.OutMessage __xr__om = $proceed($$);" +
            "  __xr__om.__xr__collectionName = " + namespaceValue + ";" +
            "  __xr__om.__xr__query = o;" +
            "  $_ = __xr__om;" +
            "}"
        );
      } else if ("__find".equals(m.getName())) {
        // Only a __find that calls MongoException.parse is wrapped, and only then does it count as
        // found. Its whole body goes inside a catch of Exception that registers the exception,
        // passes it to Rethrower, and ends with return null, because Javassist needs catch code to
        // end in return or throw.
        if (MongoInstrumentationHelper.hasMethodCall(m, "com.mongodb.MongoException", "parse")) {
          found = true;
          m.addCatch(
            "{" +
              "  " + "$e.getStackTrace();" +
              "  " + MongoDBCollector.class.getName() + ".getInstance().registerException($e);" +
              "  " + Rethrower.class.getName() + ".rethrow($e);" +
              "  return null;" +
              "}",
            pool.get("java.lang.Exception"));
        }
      }
    }

    if (!found) {
      LoggerFactory.getLogger("MongoDB").error("Patching MongoDB failed, did not find method to patch");
    }
  }
}
