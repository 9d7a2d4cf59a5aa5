/*
 * Makes Grizzly's Session implement XrHttpSession through InterfaceAddingCBP. It also adds two
 * methods by hand: getAttributeNames, which enumerates the keys of the attributes map, and getId,
 * which delegates to getIdInternal.
 */
package com.talnolio.xrebel.reqint.grizzly;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.sdk.servlet.XrHttpSession;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

import java.util.Enumeration;

/**If server does not use HttpSession interface, then make it to look close
   as they do from HttpServletRequest#getSession()
 */
public class SessionCBP extends InterfaceAddingCBP {

  public SessionCBP() {
    super(XrHttpSession.class.getName(), true);
  }

  @Override
  protected void addInterface(ClassPool pool, CtClass ctClass) throws NotFoundException,
                                                              CannotCompileException {
    // The injected sources use Enumeration and EnumerationConverter by simple name, so both
    // packages must be imported before the methods are compiled.
    pool.importPackage(Enumeration.class.getPackage().getName());
    pool.importPackage(EnumerationConverter.class.getPackage().getName());
    super.addInterface(pool, ctClass);
    // Names come from an iterator over attributes.keySet(), wrapped by EnumerationConverter into
    // the Enumeration the return type requires.
    ctClass.addMethod(CtMethod.make("public Enumeration getAttributeNames() {"
                                  + "  return new EnumerationConverter(attributes.keySet().iterator());"
                                  + "}", ctClass));
    
    // getId returns exactly what getIdInternal returns, with no conversion.
    ctClass.addMethod(CtMethod.make("public String getId() {"
                                  + "  return getIdInternal();"
                                  + "}", ctClass));
      }

}
