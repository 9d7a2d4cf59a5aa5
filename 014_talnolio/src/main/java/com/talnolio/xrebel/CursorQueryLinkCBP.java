/*
 * Lets a cursor's results be tied back to the query that was current when the cursor was
 * constructed. A final field captures the collector's current query at construction. onResult is
 * then rewritten to link the running thread to that stored query, report its first argument as a
 * return value and call the original body, with error and end reporting around it. The field must
 * be set before onResult runs, which construction guarantees.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtConstructor;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.JavassistNames;

public class CursorQueryLinkCBP extends MethodWrapperProcessor {
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.addField(CtField.make("private final Object __xr__currentQuery;", ctClass));
    for (CtConstructor ctor : ctClass.getDeclaredConstructors()) {
      // Only constructors that call super get the assignment. A constructor that delegates with
      // this(...) reaches it through the constructor it calls, so the final field is assigned
      // exactly once.
      if (ctor.callsSuper()) {
        ctor.insertAfter(
            "{" +
                "  __xr__currentQuery = " + collectorCallExpression + ".getCurrentQuery();" +
                "}");
      }
    }
    
    // A missing onResult method throws NotFoundException out of process and aborts the
    // transformation.
    CtMethod onResult = ctClass.getDeclaredMethod("onResult");
    CtMethod onResultOld = JavassistNames.copyMethod(onResult);
    // The query is linked before onReturn so that the reported result is attributed to the
    // captured query. $1 is the result argument.
    onResult.setBody(
        "{" +
        "  try {" +
        "    " + collectorCallExpression + ".linkThreadToQuery(__xr__currentQuery);" +
        "    " + collectorCallExpression + ".onReturn($1);" +
        "    " + onResultOld.getName() + "($$);" +
        "  } catch (Exception __xr__ex) {" +
        "    " + collectorCallExpression + ".onError(__xr__ex, \"onResult\");" +
        "    throw __xr__ex;" +
        "  } finally {" +
        "    " + collectorCallExpression + ".onEndCall();" +
        "  }" +
        "}");
  }
}
