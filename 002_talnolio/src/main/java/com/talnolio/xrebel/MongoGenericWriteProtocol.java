/*
 * Javassist class processor that makes a generic write protocol class implement XrMongoDBProtocol,
 * adding the interface through the superclass and compiling three accessors that report the
 * GENERIC_WRITE type, its request message and its namespace.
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
public class MongoGenericWriteProtocol extends InterfaceAddingCBP {

  public MongoGenericWriteProtocol() {
    super(XrMongoDBProtocol.class.getName(), true);
  }

  @Override
  protected void addInterface(ClassPool cp, CtClass c) throws NotFoundException, CannotCompileException {
    super.addInterface(cp, c);

    CtMethod m = CtNewMethod.make("public " + XrProtocolType.class.getName() + " __xr__type() {" +
        "  return " + XrProtocolType.class.getName() + "." + XrProtocolType.GENERIC_WRITE + ";" +
        "}", c);

    c.addMethod(m);

    // The target class must declare a requestMessage field and a no-argument getNamespace method,
    // since both names are resolved when this source is compiled; the returned list holds exactly
    // one element.
    m = CtNewMethod.make("public java.util.List __xr__requests() {" +
        "  return java.util.Collections.singletonList(requestMessage);" +
        "}", c);

    c.addMethod(m);

    m = CtNewMethod.make("public Object __xr__namespace() {" +
        "  return getNamespace();" +
        "}", c);

    c.addMethod(m);
  }
}
