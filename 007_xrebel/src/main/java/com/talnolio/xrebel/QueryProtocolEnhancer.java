/*
 * Makes a query protocol class implement XrMongoDBProtocol with a type fixed at QUERY, a
 * one-element request list holding its queryDocument field, and its namespace field. Both fields
 * must exist on the target class for the generated methods to compile.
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

public class QueryProtocolEnhancer extends InterfaceAddingCBP {
  public QueryProtocolEnhancer() {
    super(XrMongoDBProtocol.class.getName(), true);
  }

  @Override
  protected void addInterface(ClassPool classPool, CtClass clazz) throws NotFoundException, CannotCompileException
  {
    // The interface is added first, so the methods below complete its implementation.
    super.addInterface(classPool, clazz);

    clazz.addMethod(CtNewMethod.make(
      "public " + XrProtocolType.class.getName() + " __xr__type() {" + "  return " + XrProtocolType.class.getName() + "." + XrProtocolType.QUERY + ";" + "}", clazz));
    clazz.addMethod(CtNewMethod.make(
      "public java.util.List __xr__requests() {" + "  return java.util.Collections.singletonList(queryDocument);" + "}", clazz));
    clazz.addMethod(CtNewMethod.make(
      "public Object __xr__namespace() {" + "  return namespace;" + "}", clazz));
  }
}
