/*
 * Makes a class implement XrMongoDBProtocol by adding three methods compiled from source. The type
 * method returns the protocol constant given to the constructor. The requests method returns a
 * Java expression supplied by the caller. The namespace method calls the target class's
 * getNamespace().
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

public class GenericMongoProtocol extends InterfaceAddingCBP {

  private final XrProtocolType protocolType;
  private final String requestsExpression;

  public GenericMongoProtocol(XrProtocolType protocolType, String requestsExpression) {
    super(XrMongoDBProtocol.class.getName(), true);
    this.protocolType = protocolType;
    this.requestsExpression = requestsExpression;
  }

  @Override
  protected void addInterface(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    super.addInterface(cp, ctClass);

    // The constant's string form is spliced after the class name, so it has to read as that
    // constant's name in source.
    ctClass.addMethod(CtNewMethod.make(
      "public " + XrProtocolType.class.getName() + " __xr__type() {" +
        "  return " + XrProtocolType.class.getName() + "." + protocolType + ";" +
        "}", ctClass));

    // The expression is compiled inside the target class, so it may use that class's members and
    // has to evaluate to a java.util.List.
    ctClass.addMethod(CtNewMethod.make(
      "public java.util.List __xr__requests() {" +
       "  return " + requestsExpression + ";" +
       "}", ctClass));

    // The target class has to declare or inherit getNamespace(); otherwise compiling this method
    // fails.
    ctClass.addMethod(CtNewMethod.make(
      "public Object __xr__namespace() {" +
       "  return getNamespace();" +
       "}", ctClass));
  }
}
