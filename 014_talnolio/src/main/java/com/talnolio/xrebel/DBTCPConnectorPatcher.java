/*
 * Hooks the MongoDB connector's say and call methods so each outgoing message is reported to the
 * collector, together with the exception if the method throws. process first makes
 * com.mongodb.OutMessage implement XrMongoDBMessage, then instruments say and then call. Each
 * method is looked up against a short list of descriptors, and the first one that matches is
 * patched. If none matches, a warning is logged and that method is left unchanged.
 */
package com.talnolio.xrebel;

import static com.talnolio.xrebel.MongoPatchUtil.addRegistrationHooks;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.mongodb.XrMongoDBMessage;

public class DBTCPConnectorPatcher extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("DBTCPConnectorCBP");

  /**
   * Descriptors tried in order for say. In each one the OutMessage is the second parameter, which
   * is why the hooks are told to read $2.
   */
  private static final String[] saySignatures = new String[] {
    "(Lcom/mongodb/DB;Lcom/mongodb/OutMessage;Lcom/mongodb/WriteConcern;Lcom/mongodb/DBPort;)" +
      "Lcom/mongodb/WriteResult;",
    "(Lcom/mongodb/DB;Lcom/mongodb/OutMessage;Lcom/mongodb/WriteConcern;)" +
      "Lcom/mongodb/WriteResult;",
    "(Lcom/mongodb/DB;Lcom/mongodb/OutMessage;Lcom/mongodb/WriteConcern;Lcom/mongodb/ServerAddress;)" +
      "Lcom/mongodb/WriteResult;"
  };

  /**
   * Descriptors tried in order for call. In all three the OutMessage comes third, after DB and
   * DBCollection, which matches the "3" passed below.
   */
  private static final String[] callSignatures = new String[] {
    "(Lcom/mongodb/DB;Lcom/mongodb/DBCollection;Lcom/mongodb/OutMessage;Lcom/mongodb/ServerAddress;I" +
      "Lcom/mongodb/ReadPreference;Lcom/mongodb/DBDecoder;)Lcom/mongodb/Response;",
    "(Lcom/mongodb/DB;Lcom/mongodb/DBCollection;Lcom/mongodb/OutMessage;Lcom/mongodb/ServerAddress;I)" +
      "Lcom/mongodb/Response;",
    "(Lcom/mongodb/DB;Lcom/mongodb/DBCollection;Lcom/mongodb/OutMessage;I)" +
      "Lcom/mongodb/Response;"
  };

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Lets the cast to XrMongoDBMessage in the inserted hooks succeed when they run against a real
    // OutMessage.
    classPool
      .get("com.mongodb.OutMessage")
      .addInterface(classPool.get(XrMongoDBMessage.class.getName()));

    instrumentSayMethod(ctClass, classPool);
    instrumentCallMethod(ctClass, classPool);
  }

  private void instrumentSayMethod(CtClass ctClass, ClassPool classPool) throws NotFoundException, CannotCompileException {
    CtMethod method = null;
    for (String s : saySignatures) {
      try {
        // getMethod throws NotFoundException on a miss, and the empty catch swallows it so the
        // next descriptor is tried; break stops at the first hit.
        method = ctClass.getMethod("say", s);
        break;
      } catch (NotFoundException e) {}
    }
    if (method == null) {
      log.warn("No say method found in DBTCPConnector");
      return;
    }
    // "2" selects $2, the OutMessage argument; for example, say(db, msg, concern) registers msg
    // after it returns.
    addRegistrationHooks(method, classPool, "2");
  }

  private void instrumentCallMethod(CtClass ctClass, ClassPool classPool) throws NotFoundException, CannotCompileException {
    CtMethod method = null;
    for (String s : callSignatures) {
      try {
        method = ctClass.getMethod("call", s);
        break;
      } catch (NotFoundException e) {}
    }
    if (method == null) {
      log.warn("No call method found in DBTCPConnector");
      return;
    }
    addRegistrationHooks(method, classPool, "3");
  }
}
