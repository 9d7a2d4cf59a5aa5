/*
 * Processor that, after the base class adds the XrMongoDBProtocol interface, compiles three
 * accessor methods into the target class: its type is always COMMAND, its request list holds only
 * the command field, and its namespace is the namespace field.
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

public class CommandProtocolHook extends InterfaceAddingCBP {
  public CommandProtocolHook() {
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

    // The generated bodies read the fields command and namespace directly, so the target class
    // must declare them or CtNewMethod.make throws CannotCompileException.
    cc.addMethod(CtNewMethod.make("public java.util.List __xr__requests() { " +
      " return java.util.Collections.singletonList(command);" +
      "}", cc));

    cc.addMethod(CtNewMethod.make("public Object __xr__namespace() { " +
      "  return namespace;" +
      "}", cc));
  }
}
