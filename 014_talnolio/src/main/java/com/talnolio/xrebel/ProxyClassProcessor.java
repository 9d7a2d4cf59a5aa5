/*
 * Patches java.lang.reflect.Proxy so that getProxyClass and newProxyInstance, before their own
 * code runs, drop from their second parameter, the interfaces array, any interface whose name
 * contains __xr__. instrument returns true once both methods are patched. It returns false when
 * either lookup throws NotFoundException.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.ConditionalJavassistClassBytecodeProcessor;

public class ProxyClassProcessor extends ConditionalJavassistClassBytecodeProcessor {

  @Override
  public boolean instrument(ClassPool pClassPool, ClassLoader pClassLoader, CtClass ctClass)
          throws CannotCompileException, NotFoundException {
    try {
      CtMethod getProxyClassMethod = ctClass.getDeclaredMethod("getProxyClass");
      // drops interfaces whose names contain __xr__
      String interfacesResolveFilterSnippet =
              "{" +
                      "  int __xr__count = 0;" +
                      "  for (int i = 0; i < $2.length; i++) {" +
                      "    if ($2[i].getName().contains(\"__xr__\")) {" +
                      "      __xr__count++;" +
                      "    }" +
                      "  }" +
                      "  if (__xr__count > 0) {" +
                      "    Class[] __xr__filtered = new Class[$2.length - __xr__count];" +
                      "    int __xr__index = 0;" +
                      "    for (int i = 0; i < $2.length; i++) {" +
                      "      Class __xr__interface = $2[i];" +
                      "      if (!__xr__interface.getName().contains(\"__xr__\")) {" +
                      "        __xr__filtered[__xr__index++] = __xr__interface;" +
                      "      }" +
                      "    }" +
                      "    $2 = __xr__filtered;" +
                      "  }" +
                      "}";
      getProxyClassMethod.insertBefore(interfacesResolveFilterSnippet);
      // The descriptor picks the three-argument overload taking ClassLoader, Class[] and
      // InvocationHandler and returning Object.
      ctClass.getMethod("newProxyInstance", "(Ljava/lang/ClassLoader;[Ljava/lang/Class;Ljava/lang/reflect/InvocationHandler;)Ljava/lang/Object;")
             .insertBefore(interfacesResolveFilterSnippet);

      return true;
    } catch (NotFoundException e) {
      // getProxyClass not found
    }

    return false;
  }

}
