/*
 * Makes a session class implement XrHttpSession. It adds getAttributeNames, built over the keys of
 * its attributes map, and getId, which delegates to getIdInternal.
 */
package com.talnolio.xrebel.reqint.grizzly;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.sdk.servlet.XrHttpSession;
import com.talnolio.xrebel.AddInterfaceProcessor;

import java.util.Enumeration;

public class SessionCBP extends AddInterfaceProcessor {

  public SessionCBP() {
    super(XrHttpSession.class.getName(), true);
  }

  @Override
  protected void addInterface(ClassPool classPool, CtClass ctClass) throws NotFoundException, CannotCompileException {
    classPool.importPackage(Enumeration.class.getPackage().getName());
    // These imports let the generated source use Enumeration and EnumerationConverter by their
    // simple names.
    classPool.importPackage(EnumerationConverter.class.getPackage().getName());

    super.addInterface(classPool, ctClass);

    // Attribute names come from an iterator over the attributes map's keys, which
    // EnumerationConverter turns into an Enumeration.
    ctClass.addMethod(CtMethod.make("public Enumeration getAttributeNames() {" +
        "  return new EnumerationConverter(attributes.keySet().iterator());" +
        "}", ctClass));

    ctClass.addMethod(CtMethod.make("public String getId() {" +
        "  return getIdInternal();" +
        "}", ctClass));
  }
}
