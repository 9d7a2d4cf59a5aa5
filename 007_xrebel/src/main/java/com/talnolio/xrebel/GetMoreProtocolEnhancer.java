/*
 * Makes a get-more protocol class implement XrMongoDBProtocol with a type fixed at GET_MORE and
 * its namespace field. This class holds no single request object, so __xr__requests builds an
 * XrGetMore from its cursorId and numberToReturn fields. The target class must declare all three
 * fields.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.mongodb3.sdk.XrGetMore;
import com.talnolio.xrebel.mongodb3.sdk.XrMongoDBProtocol;
import com.talnolio.xrebel.mongodb3.sdk.XrProtocolType;

public class GetMoreProtocolEnhancer extends InterfaceAddingCBP {
  public GetMoreProtocolEnhancer() {
    super(XrMongoDBProtocol.class.getName(), true);
  }

  @Override
  protected void addInterface(ClassPool classPool, CtClass clazz) throws NotFoundException, CannotCompileException
  {
    super.addInterface(classPool, clazz);
    clazz.addMethod(CtNewMethod.make(
      "public " + XrProtocolType.class.getName() + " __xr__type() {" + "  return " + XrProtocolType.class.getName() + "." + XrProtocolType.GET_MORE + ";" + "}", clazz));
    // A new XrGetMore is created on every call, so each caller sees the field values current at
    // that moment, inside a one-element list.
    clazz.addMethod(CtNewMethod.make(
      "public java.util.List __xr__requests() {" + "  return java.util.Collections.singletonList(new " + XrGetMore.class.getName() + "(cursorId, numberToReturn));" + "}", clazz));
    clazz.addMethod(CtNewMethod.make(
      "public Object __xr__namespace() {  return namespace;}", 
      clazz));
  }
}
