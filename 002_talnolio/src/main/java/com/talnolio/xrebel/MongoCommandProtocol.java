/*
 * Javassist class processor that makes a command protocol class implement XrMongoDBProtocol,
 * adding the interface through the superclass and then compiling three accessor methods into it.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.mongodb3.sdk.XrMongoDBProtocol;
import com.talnolio.xrebel.mongodb3.sdk.XrProtocolType;

@SuppressWarnings("unused")
public class MongoCommandProtocol extends InterfaceAddingCBP {

  public MongoCommandProtocol() {
    super(XrMongoDBProtocol.class.getName(), true);
  }

  @Override
  protected void addInterface(ClassPool cp, CtClass c) throws NotFoundException, CannotCompileException {
    super.addInterface(cp, c);

    // The constant is spliced in by its string form, which must name a static field of
    // XrProtocolType for the generated source to compile.
    CtMethod m = CtNewMethod.make("public " + XrProtocolType.class.getName() + " __xr__type() {" +
        "  return " + XrProtocolType.class.getName() + "." + XrProtocolType.COMMAND + ";" +
        "}", c);

    c.addMethod(m);

    // Compiled against the target class, so it must declare fields named command and namespace, or
    // CannotCompileException is thrown.
    m = CtNewMethod.make("public java.util.List __xr__requests() {" +
        "  return java.util.Collections.singletonList(command);" +
        "}", c);

    c.addMethod(m);

    m = CtNewMethod.make("public Object __xr__namespace() {" +
        "   return namespace;" +
        "}", c);

    c.addMethod(m);
  }
}
