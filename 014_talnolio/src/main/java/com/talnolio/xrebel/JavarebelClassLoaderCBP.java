/*
 * Inserts prefix checks at the start of a loader's performLoadClass, getResource and
 * getResourceAsStream, so matching names are first looked up through the system class loader. A
 * miss there falls back to the loader's own code. None of the three method lookups is caught. If
 * one is absent, process throws after the earlier ones were already patched.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

/**
 * Makes a class loader hand com.talnolio and org.zeroturnaround classes, and javarebel
 * resources, to the system loader.
 */
public class JavarebelClassLoaderCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod loadClass = ctClass.getDeclaredMethod("performLoadClass");
    // com.talnolio.javarebel.gen classes stay with this loader. When the system loader lacks
    // a class, the exception is swallowed and the original lookup runs.
    String methodBody ="if (className != null && (className.startsWith(\"com.talnolio.\") || className.startsWith(\"org.zeroturnaround.\")) && !className.startsWith(\"com.talnolio.javarebel.gen\")) {"
          + "  try {"
          + "    return findSystemClass(className);"
          + "  } catch (ClassNotFoundException e) {" 
          + "  }"
          +"}";
    
    loadClass.insertBefore(methodBody);
    
    CtMethod getResource = ctClass.getDeclaredMethod("getResource");
    // Resource prefixes are narrower than the class ones: only paths under com/talnolio/javarebel/
    // and org/zeroturnaround/javarebel/ are redirected, and a null system result falls through to
    // the original getResource.
    methodBody = "if ($1 != null && ($1.startsWith(\"com/talnolio/javarebel/\") || $1.startsWith(\"org/zeroturnaround/javarebel/\"))) {"
        + "  java.net.URL result = ClassLoader.getSystemResource($1);"
        + "  if (result != null)"
        + "    return result;"
        + "}";
    getResource.insertBefore(methodBody);
    
    // Same check as for getResource, returning a system stream instead of a URL when one exists.
    CtMethod getResourceAsStream = ctClass.getDeclaredMethod("getResourceAsStream");
    methodBody = "if ($1 != null && ($1.startsWith(\"com/talnolio/javarebel/\") || $1.startsWith(\"org/zeroturnaround/javarebel/\"))) {"
        + "  java.io.InputStream result = ClassLoader.getSystemResourceAsStream($1);"
        + "  if (result != null)"
        + "    return result;"
        + "}";
        
    getResourceAsStream.insertBefore(methodBody);
  }
}
