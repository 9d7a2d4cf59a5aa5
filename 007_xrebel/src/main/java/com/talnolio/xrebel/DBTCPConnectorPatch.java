/*
 * Hooks MongoDB connector send paths so outgoing messages can be reported. process makes
 * OutMessage implement XrMongoDBMessage. patchSay and patchCall then each pick one overload by
 * trying their descriptor table in order, and hand it to
 * MongoInstrumentationHelper.addMessageCatch with a different tag. A missing say only logs a
 * warning and returns from patchSay, so patchCall still runs.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.io.mongodb.XrMongoDBMessage;

public class DBTCPConnectorPatch extends AbstractBytecodeTransformer {

  private static final Logger log = LoggerFactory.getLogger("DBTCPConnectorCBP");

  /**
   * Tried top to bottom and the first descriptor the class has wins; for example, a class with
   * only say(DB, OutMessage, WriteConcern) matches the second entry after the first lookup fails.
   */
  private static final String[] saySignatures = {
    "(Lcom/mongodb/DB;Lcom/mongodb/OutMessage;Lcom/mongodb/WriteConcern;Lcom/mongodb/DBPort;)Lcom/mongodb/WriteResult;",
    "(Lcom/mongodb/DB;Lcom/mongodb/OutMessage;Lcom/mongodb/WriteConcern;)Lcom/mongodb/WriteResult;",
    "(Lcom/mongodb/DB;Lcom/mongodb/OutMessage;Lcom/mongodb/WriteConcern;Lcom/mongodb/ServerAddress;)Lcom/mongodb/WriteResult;",
  };

  /**
   * Same first-match rule as saySignatures, running from the seven-parameter overload down to the
   * four-parameter one.
   */
  private static final String[] callSignatures = {
    "(Lcom/mongodb/DB;Lcom/mongodb/DBCollection;Lcom/mongodb/OutMessage;Lcom/mongodb/ServerAddress;ILcom/mongodb/ReadPreference;Lcom/mongodb/DBDecoder;)Lcom/mongodb/Response;",
    "(Lcom/mongodb/DB;Lcom/mongodb/DBCollection;Lcom/mongodb/OutMessage;Lcom/mongodb/ServerAddress;I)Lcom/mongodb/Response;",
    "(Lcom/mongodb/DB;Lcom/mongodb/DBCollection;Lcom/mongodb/OutMessage;I)Lcom/mongodb/Response;"
  };


  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    // This is the same interface that DBPortCommandPatch casts OutMessage to when it registers
    // messages with the collector.
    pool.get("com.mongodb.OutMessage").addInterface(pool.get(XrMongoDBMessage.class.getName()));

    patchSay(cc, pool);
    patchCall(cc, pool);
  }

  private void patchSay(CtClass cc, ClassPool pool) throws NotFoundException, CannotCompileException {
    CtMethod method = null;
    for (String sig : saySignatures) {
      try {
        method = cc.getMethod("say", sig);
        break;
      } catch (NotFoundException e) {
        // NoOp
      }
    }
    // With no matching overload nothing is patched, and this warning is the only trace.
    if (method == null) {
      log.warn("No say method found in DBTCPConnector");
      return;
    }

    MongoInstrumentationHelper.addMessageCatch(method, pool, "2");
  }

  private void patchCall(CtClass cc, ClassPool pool) throws NotFoundException, CannotCompileException {
    CtMethod method = null;
    for (String sig : callSignatures) {
      try {
        method = cc.getMethod("call", sig);
        break;
      } catch (NotFoundException e) {
        // NoOp
      }
    }
    // Same early return as patchSay, so a class with neither method is left without any
    // addMessageCatch patch.
    if (method == null) {
      log.warn("No call method found in DBTCPConnector");
      return;
    }

    MongoInstrumentationHelper.addMessageCatch(method, pool, "3");
  }
}
