/*
 * General form of the protocol enhancers: the type and the request-list expression are passed in,
 * so one class serves protocol classes that differ only in these. The namespace always comes from
 * getNamespace(), which every target class must declare.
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

public class ParameterizedProtocolEnhancer extends InterfaceAddingCBP
{
  /**
   * Its string form is spliced in after the class name, so it must match a static member name;
   * QUERY becomes XrProtocolType.QUERY.
   */
  private final XrProtocolType protocolType;
  /**
   * Java source compiled inside the target class that must evaluate to a List. For example,
   * "java.util.Collections.singletonList(command)" builds the request list the same way as the
   * command enhancer.
   */
  private final String requestsExpression;

  public ParameterizedProtocolEnhancer(XrProtocolType protocolType, String requestsExpression)
  {
    super(XrMongoDBProtocol.class.getName(), true);
    this.protocolType = protocolType;
    this.requestsExpression = requestsExpression;
  }

  @Override
  protected void addInterface(ClassPool classPool, CtClass clazz) throws NotFoundException, CannotCompileException
  {
    super.addInterface(classPool, clazz);
    clazz.addMethod(CtNewMethod.make(
      "public " + XrProtocolType.class.getName() + " __xr__type() {" + "  return " + XrProtocolType.class.getName() + "." + this.protocolType + ";" + "}", clazz));
    clazz.addMethod(CtNewMethod.make(
      "public java.util.List __xr__requests() {" + "  return " + this.requestsExpression + ";" + "}", clazz));
    clazz.addMethod(CtNewMethod.make(
      "public Object __xr__namespace() {  return getNamespace();}", 
      clazz));
  }
}
