/*
 * Wraps the execution and result methods of a stored-procedure call class, as listed in
 * procedureMethodNames. Each call is reported to ORMCollector.registerJPAProcedureCall with the
 * procedure name and, if that returned true, closed by doneCall in a finally block. The original
 * logic runs through the copy made by JavassistNames.copyMethod.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.orm.sdk.ORMCollector;
import com.talnolio.xrebel.JavassistNames;

import java.util.Arrays;
import java.util.HashSet;

public class ProcedureCallProcessor2 extends JavassistClassBytecodeProcessor {
  private static final HashSet<String> procedureMethodNames = new HashSet<String>(Arrays.asList("getResultList", "getSingleResult", "internalExecuteUpdate", "executeUpdate", "execute", "hasMoreResults", "getUpdateCount"));

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    for (CtMethod method : cc.getDeclaredMethods()) {
      if (procedureMethodNames.contains(method.getName())) {
        instrumentMethod(cc, method);
      }
    }
  }

  private void instrumentMethod(CtClass cc, CtMethod method) throws NotFoundException, CannotCompileException {
    CtMethod noConflict = JavassistNames.copyMethod(method);
    String after = (CtClass.voidType == method.getReturnType() ? noConflict.getName() + "($$); return;" : "return " + noConflict.getName() + "($$);");

    // procedureCall.getProcedureName() is compiled against the instrumented class, so that class
    // needs an accessible procedureCall member or setBody throws CannotCompileException. The name
    // is read before the forwarded call, so an exception from it skips both the call and doneCall.
    method.setBody("{" +
        "  boolean outer = false;" +
        "  try {" +
        "    outer = " + inject(ORMCollector.class) +
        "        .registerJPAProcedureCall($0, \"" + cc.getName() + "\", \"" + method.getName() + "\", $args, procedureCall.getProcedureName());" +
        after +
        "  } finally {" +
        "    if (outer) { " + inject(ORMCollector.class) + ".doneCall(); }" +
        "  }" +
        "}");
  }
}
