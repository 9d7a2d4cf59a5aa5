/*
 * Patches a class loader class so that product classes and javarebel resources are looked up in
 * the system class loader before the loader's own logic runs. Code is inserted at the start of
 * performLoadClass, getResource and getResourceAsStream. Each inserted block returns early on a
 * hit and otherwise falls through to the unchanged original body. If the transformed class lacks
 * any of the three methods, getDeclaredMethod throws NotFoundException, which propagates out of
 * process.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;

public class JavarebelResourceCBP extends AbstractBytecodeTransformer {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws NotFoundException, CannotCompileException {
    CtMethod performLoadClass = cc.getDeclaredMethod("performLoadClass");
    StringBuilder performLoadClassCode = new StringBuilder();
    // Product class names, except generated ones under com.talnolio.javarebel.gen, are tried
    // through findSystemClass first.
    performLoadClassCode.append("if (className != null && ");
    performLoadClassCode.append("(className.startsWith(\"com.talnolio.\") || className.startsWith(\"org.zeroturnaround.\")) && ");
    performLoadClassCode.append("!className.startsWith(\"com.talnolio.javarebel.gen\")) {");
    performLoadClassCode.append("  try {");
    // A ClassNotFoundException is swallowed so the original performLoadClass body continues. For
    // example, com.talnolio.javarebel.gen.Foo skips this branch entirely, while a com.talnolio
    // name not found on the system path is loaded by the original code.
    performLoadClassCode.append("    return findSystemClass(className);");
    performLoadClassCode.append("  } catch (ClassNotFoundException e) {");
    performLoadClassCode.append("  }");
    performLoadClassCode.append("}");
    performLoadClass.insertBefore(performLoadClassCode.toString());

    CtMethod getResource = cc.getDeclaredMethod("getResource");
    StringBuilder getResourceCode = new StringBuilder();
    // Resource paths use slashes and a narrower prefix than the class check above. Only names
    // under the two javarebel directories are redirected, and a null system result falls through
    // to the original method.
    getResourceCode.append("if ($1 != null && ($1.startsWith(\"com/talnolio/javarebel/\") || $1.startsWith(\"org/zeroturnaround/javarebel/\"))) {");
    getResourceCode.append("  java.net.URL result = ClassLoader.getSystemResource($1);");
    getResourceCode.append("  if (result != null)");
    getResourceCode.append("    return result;");
    getResourceCode.append("}");
    getResource.insertBefore(getResourceCode.toString());

    CtMethod getResourceAsStream = cc.getDeclaredMethod("getResourceAsStream");
    StringBuilder getResourceAsStreamCode = new StringBuilder();
    getResourceAsStreamCode.append("if ($1 != null && ($1.startsWith(\"com/talnolio/javarebel/\") || $1.startsWith(\"org/zeroturnaround/javarebel/\"))) {");
    getResourceAsStreamCode.append("  java.io.InputStream result = ClassLoader.getSystemResourceAsStream($1);");
    getResourceAsStreamCode.append("  if (result != null)");
    getResourceAsStreamCode.append("    return result;");
    getResourceAsStreamCode.append("}");
    getResourceAsStream.insertBefore(getResourceAsStreamCode.toString());
  }

}
