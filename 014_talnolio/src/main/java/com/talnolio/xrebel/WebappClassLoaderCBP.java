/*
 * Hooks both loadClass overloads of a web-app class loader so names under com.talnolio.xrebel or
 * com.talnolio.xhub.agent come from the system class loader once the loader's started field is
 * true. GlassfishCoreModule registers it for the org.glassfish WebappClassLoader. A missing
 * overload is skipped without affecting the other.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

public class WebappClassLoaderCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    try {
      CtMethod loadClassBool = ctClass.getMethod("loadClass", "(Ljava/lang/String;Z)Ljava/lang/Class;");

      // Before started is true, and for null or other names, the original body runs; an exception
      // from the system loader is not caught, so it reaches the caller.
      String snippet =
            "{"
          +   "  Class __xr__class = null;"
          +   "  if ($0.started && $1 != null && ($1.startsWith(\"com.talnolio.xrebel\") || $1.startsWith(\"com.talnolio.xhub.agent\"))) {"
          +   "    __xr__class = ClassLoader.getSystemClassLoader().loadClass($1);"
          +   "    if (__xr__class != null && $2) {"
          +   "      this.resolveClass(__xr__class);"
          +   "    }"
          +   "    if (__xr__class != null) {"
          +   "      return __xr__class;"
          +   "    }"
          +   "  }"
          + "}";

      loadClassBool.insertBefore(snippet);
    } catch (NotFoundException e) {
      // continue
    }

    try {
      // The one-argument form has no resolve flag, so the class is returned without resolveClass.
      CtMethod loadClassString = ctClass.getMethod("loadClass", "(Ljava/lang/String;)Ljava/lang/Class;");
      String str =
              "{"
          +   "  Class __xr__class = null;"
          +   "  if ($0.started && $1 != null && ($1.startsWith(\"com.talnolio.xrebel\") || $1.startsWith(\"com.talnolio.xhub.agent\"))) {"
          +   "    __xr__class = ClassLoader.getSystemClassLoader().loadClass($1);"
          +   "    if (__xr__class != null) {"
          +   "      return __xr__class;"
          +   "    }"
          +   "  }"
          + "}";

      loadClassString.insertBefore(str);
    } catch (NotFoundException e) {
      // continue
    }
  }

}
