/*
 * Makes a kill-cursor protocol class implement XrMongoDBProtocol with a type fixed at KILL_CURSOR.
 * The class's cursors field is returned directly as the request list, so that field must be
 * assignable to java.util.List for the added method to compile.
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

public class KillCursorProtocolEnhancer extends InterfaceAddingCBP
{
  public KillCursorProtocolEnhancer()
  {
    super(XrMongoDBProtocol.class.getName(), true);
  }

  @Override
  protected void addInterface(ClassPool classPool, CtClass clazz) throws NotFoundException, CannotCompileException
  {
    super.addInterface(classPool, clazz);
    clazz.addMethod(CtNewMethod.make(
      "public " + XrProtocolType.class.getName() + " __xr__type() {" + "  return " + XrProtocolType.class.getName() + "." + XrProtocolType.KILL_CURSOR + ";" + "}", clazz));
    clazz.addMethod(CtNewMethod.make(
      "public java.util.List __xr__requests() {  return cursors;}", 
      clazz));
    // This protocol has no namespace, so code that reads __xr__namespace() must accept null for
    // this type.
    clazz.addMethod(CtNewMethod.make(
      "public Object __xr__namespace() {  return null;}", 
      clazz));
  }
}
