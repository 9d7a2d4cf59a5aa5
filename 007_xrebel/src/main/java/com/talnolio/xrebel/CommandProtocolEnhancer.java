/*
 * Makes a command protocol class implement XrMongoDBProtocol by adding three generated methods: a
 * type fixed at COMMAND, a one-element request list built from the class's command field, and its
 * namespace field. Those field names must exist on the target class or compiling the added methods
 * fails.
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

public class CommandProtocolEnhancer extends InterfaceAddingCBP {
  public CommandProtocolEnhancer() {
    super(XrMongoDBProtocol.class.getName(), true);
  }

  @Override
  protected void addInterface(ClassPool classPool, CtClass clazz) throws NotFoundException, CannotCompileException
  {
    // The superclass adds the interface first, and the methods added below then supply its
    // implementation.
    super.addInterface(classPool, clazz);
    clazz.addMethod(CtNewMethod.make(
      "public " + XrProtocolType.class.getName() + " __xr__type() {" + "  return " + XrProtocolType.class.getName() + "." + XrProtocolType.COMMAND + ";" + "}", clazz));
    clazz.addMethod(CtNewMethod.make(
      "public java.util.List __xr__requests() {  return java.util.Collections.singletonList(command);}", 
      clazz));
    clazz.addMethod(CtNewMethod.make("public Object __xr__namespace() {   return namespace;}", clazz));
  }
}
