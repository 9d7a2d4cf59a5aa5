/*
 * Adds the resource method and also redirects loadClass(String, boolean) for two name prefixes to
 * the system class loader. Unlike WebappClassLoaderCBP, there is no started check, so redirection
 * applies from the first call.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.sdk.clint.XrClassLoader;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

/**
 * Makes the processed class loader implement XrClassLoader and adds
 * __xr__findResourceLocally(String name), which delegates to getResourceLocally.
 */
public class XrClassLoaderResourceCBP extends InterfaceAddingCBP {

  public XrClassLoaderResourceCBP() {
    super(XrClassLoader.class.getName(), true);
  }

  @Override
  protected void addInterface(ClassPool classPool, CtClass ctClass) throws NotFoundException, CannotCompileException {
    super.addInterface(classPool, ctClass);

    CtMethod loadResourceLocallyMethod = CtMethod.make(
        "public java.net.URL __xr__findResourceLocally(String name) {"
      + "  return getResourceLocally(name);"
      + "}", ctClass);
    ctClass.addMethod(loadResourceLocallyMethod);

    // XRebel classes are loaded from the system class loader
    try {
      CtMethod loadClassBool = ctClass.getMethod("loadClass", "(Ljava/lang/String;Z)Ljava/lang/Class;");

      // For com.talnolio.xrebel.Foo with resolve true, the class comes from the system loader and
      // is resolved here before return; null and other names run the original body, and a system
      // loader failure propagates.
      String snippet =
            "{"
        +   "  Class __xr__class = null;"
        +   "  if ($1 != null && ($1.startsWith(\"com.talnolio.xrebel\") || $1.startsWith(\"com.talnolio.xhub.agent\"))) {"
        +   "    __xr__class = ClassLoader.getSystemClassLoader().loadClass($1);"
        +   "    if (__xr__class != null && $2) {"
        +   "      this.resolveClass(__xr__class);"
        +   "    }"
        +   "    if (__xr__class != null) {"
        +   "      return __xr__class;"
        +   "    }"
        +   "  }"
        + "}";
      // A class without this overload keeps the added interface and method but gets no redirect.
      loadClassBool.insertBefore(snippet);
    } catch (NotFoundException e) {
      // continue
    }

  }
}
