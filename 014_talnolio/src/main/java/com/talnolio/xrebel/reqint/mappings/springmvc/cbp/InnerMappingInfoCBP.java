/*
 * Makes the adapter's inner RequestMappingInfo class implement XRebelInnerMappingInfo. It also
 * gives the class __xr__getMethods, which turns its methods array into a set of names.
 */
package com.talnolio.xrebel.reqint.mappings.springmvc.cbp;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.reqint.mappings.springmvc.sdk.XRebelInnerMappingInfo;

public class InnerMappingInfoCBP extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    try {
      // These two lookups only confirm that the field and method exist. If either is missing,
      // NotFoundException is thrown before any change is made.
      clazz.getDeclaredField("methods");
      clazz.getDeclaredMethod("bestMatchedPath");
      clazz.addInterface(pool.getCtClass(XRebelInnerMappingInfo.class.getName()));
      // The generated method walks methods in order, adding each element's name() to a
      // LinkedHashSet, so the order is kept and duplicates collapse. For example, GET, POST, GET
      // gives GET, POST.
      clazz.addMethod(CtNewMethod.make("public java.util.Set __xr__getMethods() { " +
          " java.util.Set methodNames = new java.util.LinkedHashSet(methods.length); " +
          " for (int count = 0; count < methods.length; count++) { " +
          "   methodNames.add(methods[count].name()); " +
          " } " +
          " return methodNames;" +
          "}", clazz));
    } catch (NotFoundException e) {
      // class lacks the expected members; leave it untouched
    }
  }
}
