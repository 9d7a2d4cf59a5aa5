/*
 * Builds Javassist source text for a RootMethodInfo constructor call from a method's qualified
 * name and its class's source file name. The CtMethod overloads derive the "Class.method" string
 * and delegate to the String overload.
 */
package com.talnolio.xrebel.sdk.trans;

import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.bytecode.AttributeInfo;
import com.talnolio.xrebel.bundled.javassist.bytecode.SourceFileAttribute;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;

public class MethodInfoHelper {
  public static String getMethodInfo(CtClass clazz, CtMethod method) {
    return getMethodInfo(clazz, clazz.getName() + "." + method.getName());
  }

  public static String getMethodInfo(CtClass clazz, String str) {
    String methodName = "\"" + str + "\"";
    String javaFile = null;
    AttributeInfo attrib = clazz.getClassFile().getAttribute(SourceFileAttribute.tag);
    // Without a SourceFile attribute, javaFile stays null and the concatenation emits a literal
    // null argument, e.g. new …RootMethodInfo("a.B.run", null).
    if (attrib != null) {
      javaFile = "\"" + ((SourceFileAttribute)attrib).getFileName() + "\"";
    }

    return "new " + RootMethodInfo.class.getName() + "(" + methodName + ", " + javaFile + ")";
  }

  public static String getMethodInfo(CtMethod method) {
    return getMethodInfo(method.getDeclaringClass(), method);
  }
}
