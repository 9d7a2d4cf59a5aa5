/*
 * Wraps establishRoute of an HttpCore 4 class so any IOException it throws is reported to the
 * HttpCore4 module and then rethrown. The original body lives on in a copied method, and the new
 * establishRoute body calls that copy with the same arguments inside a try/catch.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.io.httpcore4.HttpCore4CoreModule;

public class HttpCore4RouteInstrumentor extends AbstractBytecodeTransformer {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc)
      throws CannotCompileException, NotFoundException {
    String moduleGetter = HttpCore4CoreModule.class.getName() + ".getHttpCore4Module(getClass().getClassLoader())";

    CtMethod connectPoint = cc.getDeclaredMethod("establishRoute");
    CtMethod copy = JavassistNames.copyMethod(connectPoint);
    // onError gets the fourth and fifth parameters, so establishRoute must take at least five.
    connectPoint.setBody("{"
        + "  try {"
        + "    " + copy.getName() + "($$);"
        + "  }"
        + "  catch(java.io.IOException e) {"
        + "    " + moduleGetter + ".onError($4, $5, e);"
        + "    throw e;"
        + "  }"
        + "}");
  }

}
