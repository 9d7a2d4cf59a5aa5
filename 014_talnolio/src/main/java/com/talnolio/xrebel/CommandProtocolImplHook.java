/*
 * Adds the XrMongoDBProtocol interface through the base class and compiles accessors reporting
 * type COMMAND, the namespace field and a one-element request list built from the command and
 * payload fields.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.mongodb3.sdk.XrMongoDBProtocol;
import com.talnolio.xrebel.mongodb3.sdk.XrProtocolType;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

public class CommandProtocolImplHook extends InterfaceAddingCBP {
  public CommandProtocolImplHook() {
    super(XrMongoDBProtocol.class.getName(), true);
  }

  @Override
  protected void addInterface(ClassPool pool, CtClass cc) throws NotFoundException, CannotCompileException {
    super.addInterface(pool, cc);

    // implements the protocol accessors on the instrumented class
    cc.addMethod(CtNewMethod.make("public " + XrProtocolType.class.getName() + " " +
      "__xr__type() { " +
      " return " + XrProtocolType.class.getName() + "." + XrProtocolType.COMMAND + ";" +
      "}", cc));

    // With a null payload the command itself is returned; otherwise a new BsonDocument receives
    // the command's entries plus the payload's documents under the payload name, e.g. command
    // {insert: "c"} with payload "documents" holding d1 and d2 yields {insert: "c", documents:
    // [d1, d2]}. The command field itself is never modified.
    cc.addMethod(CtNewMethod.make("public java.util.List __xr__requests() { " +
      " if (payload == null) return java.util.Collections.singletonList(command);" +
      "  org.bson.BsonDocument __xr__command = new org.bson.BsonDocument();" +
      "  __xr__command.putAll(command);" +
      "  __xr__command.put(payload.getPayloadName(), new org.bson.BsonArray(payload.getPayload()));" +
      "  return java.util.Collections.singletonList(__xr__command);" +
      "}", cc));

    cc.addMethod(CtNewMethod.make("public Object __xr__namespace() { " +
      "  return namespace;" +
      "}", cc));
  }
}
