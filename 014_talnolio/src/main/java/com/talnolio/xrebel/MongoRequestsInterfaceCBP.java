package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.mongodb3.sdk.XrMongoDBProtocol;
import com.talnolio.xrebel.mongodb3.sdk.XrProtocolType;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

/**
 * Variant of the protocol interface processor that is configured per target class. It takes the
 * protocol type to report, the name of a List field holding the requests, and an optional source
 * expression to use instead. The interface is added first. __xr__type returns the configured
 * constant. __xr__requests returns the field when the class has it, otherwise the fallback wrapped
 * in a one-element list. __xr__namespace delegates to the class's own getNamespace method.
 */
public class MongoRequestsInterfaceCBP extends InterfaceAddingCBP {
  private final XrProtocolType protocolType;
  private final String         requestsFieldName;
  /**
   * Java source expression, not a value: it is pasted into the generated method. When it is null,
   * the requests field is mandatory.
   */
  private final String         requestsFallback;

  public MongoRequestsInterfaceCBP(XrProtocolType protocolType, String requestsFieldName, String requestsFallback) {
    super(XrMongoDBProtocol.class.getName(), true);
    this.protocolType = protocolType;
    this.requestsFieldName = requestsFieldName;
    this.requestsFallback = requestsFallback;
  }

  @Override
  protected void addInterface(ClassPool pool, CtClass ctClass) throws NotFoundException, CannotCompileException {
    super.addInterface(pool, ctClass);
    ctClass.addMethod(CtNewMethod.make(
        "public " + XrProtocolType.class.getName() + " __xr__type() {" +
            "  return " + XrProtocolType.class.getName() + "." + protocolType + ";" +
            "}",
        ctClass));
    try {
      // Used only as an existence check. The NotFoundException it throws selects the fallback
      // path.
      ctClass.getField(requestsFieldName);
      ctClass.addMethod(CtNewMethod.make(
          "public java.util.List __xr__requests() {" +
              "  return " + requestsFieldName + ";" +
              "}",
          ctClass));
    } catch (NotFoundException e) {
      // Without a fallback, the missing field fails the whole transformation.
      if (requestsFallback == null) {
        throw e;
      }
      // The fallback expression yields a single request, so it is wrapped to match the List return
      // type.
      ctClass.addMethod(CtNewMethod.make(
          "public java.util.List __xr__requests() {" +
              "  return java.util.Collections.singletonList(" + requestsFallback + ");" +
              "}",
          ctClass));
    }
    ctClass.addMethod(CtNewMethod.make(
        "public Object __xr__namespace() {" +
            "  return getNamespace();" +
            "}",
        ctClass));
  }
}
