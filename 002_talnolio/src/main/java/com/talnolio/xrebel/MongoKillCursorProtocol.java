/*
 * Makes the target class implement XrMongoDBProtocol as a KILL_CURSOR message. Its requests are
 * the class's own cursors field, and it has no namespace.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.mongodb3.sdk.XrMongoDBProtocol;
import com.talnolio.xrebel.mongodb3.sdk.XrProtocolType;

public class MongoKillCursorProtocol extends InterfaceAddingCBP {

  public MongoKillCursorProtocol() {
    super(XrMongoDBProtocol.class.getName(), true);
  }

  @Override
  protected void addInterface(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    super.addInterface(cp, ctClass);

    ctClass.addMethod(CtNewMethod.make(
      "public " + XrProtocolType.class.getName() + " __xr__type() {" +
        "  return " + XrProtocolType.class.getName() + "." + XrProtocolType.KILL_CURSOR + ";" +
        "}", ctClass));

    // The target's cursors field is returned directly, so it has to be assignable to
    // java.util.List, and callers get that same list object.
    ctClass.addMethod(CtNewMethod.make(
      "public java.util.List __xr__requests() {" +
        "  return cursors;" +
        "}", ctClass));

    // The namespace is always null for this message type.
    ctClass.addMethod(CtNewMethod.make(
      "public Object __xr__namespace() {" +
        "  return null;" +
        "}", ctClass));
  }
}
