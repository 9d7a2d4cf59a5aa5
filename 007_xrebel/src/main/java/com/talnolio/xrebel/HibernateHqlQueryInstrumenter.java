/*
 * Wraps the HQL execution methods list, uniqueResult, scroll, iterate and executeUpdate so the ORM
 * collector receives the query string, class name, method name and parameters. Before wrapping,
 * process gives AbstractQueryImpl in the same package a __xr__getQueryParams that returns null.
 * The wrapper source calls that method and would not compile without it.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.orm.sdk.ORMCollector;
import com.talnolio.xrebel.orm.sdk.XrORMQueryParams;

import java.util.Arrays;
import java.util.HashSet;

public class HibernateHqlQueryInstrumenter extends AbstractBytecodeTransformer {

  private static final HashSet<String> wrappedMethodNames = new HashSet<String>(Arrays.asList(
    "list", "uniqueResult", "scroll", "iterate", "executeUpdate"
  ));

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    // A NotFoundException here ends process before any method is wrapped.
    CtClass abstractQueryImpl = pool.get(cc.getPackageName() + ".AbstractQueryImpl");

    // Failures are ignored, for example the duplicate-member error Javassist raises when
    // AbstractQueryImpl already has this method.
    try {
      // add getQueryParams() method returning null
      abstractQueryImpl.addMethod(CtMethod.make(
        "public " + XrORMQueryParams.class.getName() + " __xr__getQueryParams() {" +
          " return null; }",
        abstractQueryImpl));
    } catch (Exception e) {
      // ignore
    }

    for (CtMethod method : cc.getDeclaredMethods()) {
      if (wrappedMethodNames.contains(method.getName())) {
        wrapHqlMethod(cc, method);
      }
    }
  }

  private void wrapHqlMethod(CtClass cc, CtMethod orig) throws NotFoundException, CannotCompileException {
    CtMethod copy = JavassistNames.copyMethod(orig);
    // Every wrapped method returns the copy's result, with no void branch; doneCall runs in
    // finally only when registerHQLQuery returned true.
    orig.setBody("{" +
      "  boolean outer = false;" +
      "  try {" +
      "    outer = " + com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor.inject(ORMCollector.class) +
      ".registerHQLQuery($0.getQueryString(), \"" + cc.getName() + "\", \"" + orig.getName() + "\", " +
        "__xr__getQueryParams());" +
      "    return " + copy.getName() + "($$);" +
      "  } finally {" +
      "    if (outer) { " + com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor.inject(ORMCollector.class) + ".doneCall(); }" +
      "  }" +
      "}");
  }

}
