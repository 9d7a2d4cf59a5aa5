/*
 * Reports Hibernate insert, update, delete, get and refresh calls on the processed class to
 * ORMCollector. For each declared method with one of those names, instrumentMethod gets a copy
 * from JavassistNames.copyMethod and replaces the original body. The new body works out an entity
 * id, calls registerHibernateCall, forwards all arguments to the copy, and calls doneCall in a
 * finally block only when registration returned true.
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

public class HibernateCallProcessor2 extends JavassistClassBytecodeProcessor {
  private static final HashSet<String> crudMethodNames = new HashSet<String>(Arrays.asList("insert", "update", "delete", "get", "refresh"));

  private final boolean searchEntityId;

  public HibernateCallProcessor2(boolean searchEntityId) {
    this.searchEntityId = searchEntityId;
  }

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    for (CtMethod method : cc.getDeclaredMethods()) {
      if (crudMethodNames.contains(method.getName())) {
        instrumentMethod(cc, method);
      }
    }
  }

  private void instrumentMethod(CtClass cc, CtMethod method) throws CannotCompileException, NotFoundException {
    CtMethod noConflict = JavassistNames.copyMethod(method);
    // A void method calls the copy and then returns; any other method returns the copy's result.
    String after = (CtClass.voidType == method.getReturnType() ? noConflict.getName() + "($$); return;" : "return " + noConflict.getName() + "($$);");
    CtClass[] parameterTypes = method.getParameterTypes();

    int idx;

    String entityId = "";
    // Javassist numbers parameters from $1, so a Serializable at index 1, as in get(String,
    // Serializable), emits entityId = $2;. An explicit id parameter wins over the Object search.
    if ((idx = indexOfParameter("java.io.Serializable", parameterTypes)) > -1) {
      entityId = "entityId = $" + (idx + 1) + ";";
    } else if (searchEntityId && (idx = indexOfParameter("java.lang.Object", parameterTypes)) > -1) {
      String param = "$" + (idx + 1);
      entityId = "if (" + param + " != null) {" +
          "  try {" +
          "    entityId = getEntityPersister(guessEntityName(" + param + "), " + param + ").getIdentifier(" + param + ", $0);" +
          "  } catch (Throwable e) {}" +
          "}";
    }

    method.setBody("{" +
        "  boolean outer = false;" +
        "  try {" +
        "    Object entityId = null;" +
        "    " + entityId +
        "    outer = " + inject(ORMCollector.class) + ".registerHibernateCall($0, \"" + cc.getName() + "\", \"" + method.getName() + "\", $args, entityId);" +
        after +
        "  } finally {" +
        "    if (outer) { " + inject(ORMCollector.class) + ".doneCall(); }" +
        "  }" +
        "}");
  }

  private int indexOfParameter(String paramName, CtClass[] parameterTypes) {
    for (int i = 0; i < parameterTypes.length; i++) {
      if (paramName.equals(parameterTypes[i].getName())) {
        return i;
      }
    }
    return -1;
  }
}
