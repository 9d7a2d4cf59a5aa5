/*
 * Makes a generic write protocol class implement XrMongoDBProtocol by adding a type fixed at
 * GENERIC_WRITE, a one-element request list holding the requestMessage field, and a namespace
 * taken from the class's getNamespace() method. Both names must resolve on the target class,
 * because the generated source is compiled against it.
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

public class GenericWriteProtocolEnhancer extends InterfaceAddingCBP {
  public GenericWriteProtocolEnhancer() {
    super(XrMongoDBProtocol.class.getName(), true);
  }

  @Override
  protected void addInterface(ClassPool classPool, CtClass clazz) throws NotFoundException, CannotCompileException
  {
    // The interface is added before the methods that implement it.
    super.addInterface(classPool, clazz);
    clazz.addMethod(CtNewMethod.make(
      "public " + XrProtocolType.class.getName() + " __xr__type() {" + "  return " + XrProtocolType.class.getName() + "." + XrProtocolType.GENERIC_WRITE + ";" + "}", clazz));
    clazz.addMethod(CtNewMethod.make(
      "public java.util.List __xr__requests() {  return java.util.Collections.singletonList(requestMessage);}", 
      clazz));
    clazz.addMethod(CtNewMethod.make("public Object __xr__namespace() {  return getNamespace();}", clazz));
  }
}
