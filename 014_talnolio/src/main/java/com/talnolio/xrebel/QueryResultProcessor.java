/*
 * Wraps up to four query execution methods, each only if the processed class declares it. Every
 * execution is reported to ORMCollector.registerJPAQuery with the query string and any bound
 * parameters and, when registration returned true, closed by doneCall in a finally block. The
 * parameters come from the query object when it implements XrORMParamGetter.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.orm.sdk.ORMCollector;
import com.talnolio.xrebel.orm.sdk.XrORMParamGetter;
import com.talnolio.xrebel.orm.sdk.XrORMQueryParams;
import com.talnolio.xrebel.JavassistNames;

public class QueryResultProcessor extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    instrumentQueryMethod(cc, "getResultList");
    instrumentQueryMethod(cc, "getSingleResult");
    instrumentQueryMethod(cc, "internalExecuteUpdate");
    instrumentQueryMethod(cc, "executeUpdate");
  }

  private void instrumentQueryMethod(CtClass cc, String methodName) throws NotFoundException, CannotCompileException {
    // A NotFoundException from the lookup or the copy is caught below, so a missing method is
    // skipped while the other names are still tried.
    try {
      CtMethod method = cc.getDeclaredMethod(methodName);
      CtMethod noConflict = JavassistNames.copyMethod(method);

      // If query is not an XrORMParamGetter, the cast fails, __xr__params stays null and
      // registration still happens. Both query and getQueryString() are resolved in the
      // instrumented class.
      method.setBody("{" +
          "  boolean outer = false;" +
          "  try {" +
          "    " + XrORMQueryParams.class.getName() + " __xr__params = null;" +
          "    try {" +
          "      __xr__params = ((" + XrORMParamGetter.class.getName() + ")query).__xr__getQueryParams();" +
          "    } catch (ClassCastException ignore) {}" +
          "     outer = " + inject(ORMCollector.class) +
          "        .registerJPAQuery(query.getQueryString(), \"" + cc.getName() + "\", \"" + methodName + "\", __xr__params);" +
          "    return " + noConflict.getName() + "($$);" +
          "  } finally {" +
          "    if (outer) { " + inject(ORMCollector.class) + ".doneCall(); }" +
          "  }" +
          "}");
    } catch (NotFoundException e) {
      // ignore - we don't have this method
    }
  }
}
