/*
 * Makes the processed class implement XrMongoDBProtocol through InterfaceAddingCBP and adds the
 * three methods the agent reads. __xr__type always returns the QUERY constant. __xr__requests
 * wraps the class's queryDocument field in a one-element list. __xr__namespace returns its
 * namespace field. The generated source names these fields directly, so compilation fails for a
 * class that lacks them.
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

public class MongoDbProtocolInterfaceCBP extends InterfaceAddingCBP {
  public MongoDbProtocolInterfaceCBP() {
    super(XrMongoDBProtocol.class.getName(), true);
  }

  @Override
  protected void addInterface(ClassPool pool, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // The parent adds the interface first, and the methods added below then supply its
    // implementation.
    super.addInterface(pool, ctClass);
    ctClass.addMethod(CtNewMethod.make(
        "public " + XrProtocolType.class.getName() + " __xr__type() {" +
            "  return " + XrProtocolType.class.getName() + "." + XrProtocolType.QUERY + ";" +
            "}",
        ctClass));
    ctClass.addMethod(CtNewMethod.make(
        "public java.util.List __xr__requests() {" +
            "  return java.util.Collections.singletonList(queryDocument);" +
            "}",
        ctClass));
    ctClass.addMethod(CtNewMethod.make(
        "public Object __xr__namespace() {" +
            "  return namespace;" +
            "}",
        ctClass));
  }
}
