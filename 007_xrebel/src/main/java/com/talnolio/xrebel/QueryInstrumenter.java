/*
 * Wraps up to four query execution methods so each call first registers the query text and its
 * parameters with ORMCollector, then delegates to a copy of the original. doneCall runs in a
 * finally block when registration returned true. A method the class does not declare is skipped,
 * because instrumentQuery swallows NotFoundException.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.orm.sdk.ORMCollector;
import com.talnolio.xrebel.orm.sdk.XrORMParamGetter;
import com.talnolio.xrebel.orm.sdk.XrORMQueryParams;

public class QueryInstrumenter extends AbstractBytecodeTransformer {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws CannotCompileException, NotFoundException {
    instrumentQuery(cc, "getResultList");
    instrumentQuery(cc, "getSingleResult");
    instrumentQuery(cc, "internalExecuteUpdate");
    instrumentQuery(cc, "executeUpdate");
  }

  private void instrumentQuery(CtClass cc, String methodName) throws NotFoundException, CannotCompileException {
    try {
      // Looks the method up by name alone, so at most one method per name is rewritten.
      CtMethod m = cc.getDeclaredMethod(methodName);
      CtMethod copy = JavassistNames.copyMethod(m);

      // The generated code reads the instrumented class's query field. Parameters are attached
      // only when that object implements XrORMParamGetter; otherwise the ClassCastException is
      // ignored and null is passed.
      m.setBody("{" +
          "  boolean outer = false;" +
          "  try {" +
          "    " + XrORMQueryParams.class.getName() + " __xr__params = null;" +
          "    try {" +
          "      __xr__params = ((" + XrORMParamGetter.class.getName() + ")query).__xr__getQueryParams();" +
          "    } catch (ClassCastException ignore) {} " +
          "    outer = " + com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor.inject(ORMCollector.class) + "." +
          "        registerJPAQuery(query.getQueryString(), \"" + cc.getName() + "\", \"" + methodName + "\", __xr__params);" +
          "    return " + copy.getName() + "($$);" +
          "  } finally {" +
          "    if (outer) { " + com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor.inject(ORMCollector.class) + ".doneCall(); }" +
          "  }" +
          "}"
      );
    } catch (NotFoundException e) {
      // ignore
    }
  }
}
