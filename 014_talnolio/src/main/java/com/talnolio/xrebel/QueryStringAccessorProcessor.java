/*
 * Javassist processor that adds a public __xr__getQueryString method forwarding to the class's own
 * getQueryString, so the query text can be read under a fixed name.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

public class QueryStringAccessorProcessor extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    // exposes an accessor for the query string
    CtMethod method = CtMethod.make (
          "    public String __xr__getQueryString() {" +
          "       return getQueryString();" +
          "     }", clazz);
    // If getQueryString is not visible on the class, compiling the body throws
    // CannotCompileException out of process.
    clazz.addMethod(method);
  }
}
