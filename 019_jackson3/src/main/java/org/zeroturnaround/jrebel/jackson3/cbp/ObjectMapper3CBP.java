/*
 * Patches ObjectMapper so that each mapper registers itself as a cache cleaner and empties its
 * _rootDeserializers map when cleaned. The class is left untouched unless TokenStreamFactory is
 * found and _findRootDeserializer's parameter types resolve. The same TokenStreamFactory class
 * keys the processor's caching policy.
 */
package org.zeroturnaround.jrebel.jackson3.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.CacheCleaner;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ObjectMapper3CBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    // This check matches the key in getCachingPolicy, so a cached result is tied to the same class
    // whose presence decides whether patching happens.
    if (cp.getOrNull("tools.jackson.core.TokenStreamFactory") == null) {
      return;
    }

    // Javassist throws NotFoundException here if the method is absent, so process fails instead of
    // skipping.
    CtMethod m = ctClass.getDeclaredMethod("_findRootDeserializer");
    if (!dependenciesInClasspath(m)) {
      return;
    }

    // Lets the mapper clear its root deserializer cache when caches are cleaned.
    ctClass.addInterface(cp.get(CacheCleaner.class.getName()));
    // Register each new instance as a cache cleaner.
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i=0; i<constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      // Constructors that delegate with this(...) are skipped. Otherwise an instance built through
      // a chain would be registered more than once.
      if (constructor.callsSuper()) {
        constructor.insertAfter("IntegrationFactory.getInstance().addCacheCleaner($0);");
      }
    }
    // The generated body refers to the field _rootDeserializers, so the patched class must declare
    // it or compilation of this method fails.
    ctClass.addMethod(CtNewMethod.make("public void jrClearCache() {" +
      "  _rootDeserializers.clear();" +
      "}", ctClass));
  }

  /**
   * Resolving the parameter types forces Javassist to load each parameter class, which tests
   * whether they are all on the class path.
   */
  private boolean dependenciesInClasspath(CtMethod m) {
    try {
      m.getParameterTypes(); // Fails if any parameter class is missing.
    }
    catch (NotFoundException ex) {
      return false;
    }
    return true;
  }

  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnClasses(cp, new String[]{"tools.jackson.core.TokenStreamFactory"});
  }
}
