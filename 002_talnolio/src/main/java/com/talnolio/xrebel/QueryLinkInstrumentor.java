/*
 * Instruments a class so that each instance remembers the collector's current query when it is
 * constructed. Its onResult method then links the calling thread to that remembered query and
 * reports the result before running the original code.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.JavassistNames;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtConstructor;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;

public class QueryLinkInstrumentor extends AbstractMongoInstrumentor {

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws CannotCompileException, NotFoundException {

    ctClass.addField(CtField.make(
      "private final Object __xr__currentQuery;", ctClass));

    // Only constructors that call super get the assignment; constructors delegating to this(...)
    // skip it, so the final field is set once per object, at the end of the constructor.
    for (CtConstructor ctConstructor : ctClass.getDeclaredConstructors()) {
      if (ctConstructor.callsSuper()) {
        String body =
          "{" +
          "  __xr__currentQuery = " + CONTEXT_EXPRESSION + ".getCurrentQuery();" +
          "}";
        ctConstructor.insertAfter(body);
      }
    }

    CtMethod onQueryResult = ctClass.getDeclaredMethod("onResult");
    CtMethod _onQueryResult = JavassistNames.copyMethod(onQueryResult);
    // linkThreadToQuery runs before onReturn, so the result goes to the query captured at
    // construction and not to whatever is current on the thread calling onResult; $1 is the first
    // argument. There is no onStartCall here, but onEndCall still runs in finally.
    String body =
      "{" +
      "  try {" +
      "    " + CONTEXT_EXPRESSION + ".linkThreadToQuery(__xr__currentQuery);" +
      "    " + CONTEXT_EXPRESSION + ".onReturn($1);" +
      "    " + _onQueryResult.getName() + "($$);" +
      "  } catch (Exception __xr__ex) {" +
      "    " + CONTEXT_EXPRESSION + ".onError(__xr__ex, \"onResult\");" +
      "    throw __xr__ex;" +
      "  } finally {" +
      "    " + CONTEXT_EXPRESSION + ".onEndCall();" +
      "  }" +
      "}";

    onQueryResult.setBody(body);
  }
}
