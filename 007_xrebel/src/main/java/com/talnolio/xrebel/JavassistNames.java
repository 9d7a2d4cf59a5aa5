package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;

import java.util.concurrent.atomic.AtomicInteger;

public class JavassistNames {
  private final static AtomicInteger copyCounter = new AtomicInteger(0);

  public static String withXRebelPrefix(String value) {
    return "__xr__" + value;
  }

  public static String dotJoin(String firstPart, String secondPart) {
    return firstPart + "." + secondPart;
  }

  public static String slashJoin(String firstPart, String secondPart) {
    return firstPart + "/" + secondPart;
  }

  /**
   * Returns copy of original method, previously saved with prefix '__'.
   * If copy was not found, returns given method.
   */
  public static CtMethod getOriginalMethod(CtMethod copy) throws CannotCompileException {
    try {
      // The original method is looked up by the "__" prefix, not the "__xr__" prefix that
      // copyMethod uses.
      return copy.getDeclaringClass().getDeclaredMethod("__" + copy.getName());
    } catch (NotFoundException e) {
      return copy;
    }
  }

  /**
   * Creates a copy of given method named with the '__xr__' prefix and an order number
   * and adds it to the same class.
   */
  public static CtMethod copyMethod(CtMethod method) throws CannotCompileException {
    CtClass cc = method.getDeclaringClass();

    // Create an exact copy, named with the XRebel prefix and an order number.
    CtMethod copy = CtNewMethod.copy(method, JavassistNames.withXRebelPrefix(method.getName()) + copyCounter.incrementAndGet(), cc, null);

    // Add the copy to the same class.
    cc.addMethod(copy);

    return copy;
  }

}
