package com.talnolio.xrebel.jdk9;

import static java.util.Collections.emptyMap;
import static java.util.Collections.emptySet;
import static jdk.internal.module.Modules.addExports;
import static jdk.internal.module.Modules.addOpens;
import static jdk.internal.module.Modules.addReads;

import java.lang.instrument.Instrumentation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import jdk.internal.loader.BootLoader;

public class ModulesSupport {

  private static final Module javaBase;
  private static final Module ourModule;

  private static final Set<Module> exposedModules = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

  static {
    javaBase = Object.class.getModule();
    ourModule = ModulesSupport.class.getModule();
  }

  public static void exposeJavaBase(Instrumentation instrumentation) {
    if (exposedModules.add(javaBase)) {
      if (isJavaBaseInjected()) {
        exposeAllPackagesToUs(javaBase);
      } else {
        try {
          instrumentation.redefineModule(
            javaBase,
            Collections.singleton(ourModule), // reads added
            emptyMap(), emptyMap(), // packages
            emptySet(), emptyMap()  // use/provides
          );

          exportAndOpenAllPackagesToUs(instrumentation, javaBase);
        } catch (IllegalAccessError e) {
          // fall back to the internal module API
          exposeAllPackagesToUs(javaBase);
        }
      }
    }

    // expose the module of every class that gets transformed
    instrumentation.addTransformer(new ModuleRedefiningTransformer(instrumentation));
  }

  public static void exposeModule(Instrumentation instrumentation, Module module) {
    if (exposedModules.add(module)) {
      if (isJavaBaseInjected()) {
        exposeAllPackagesToUs(module);
      } else {
        exportAndOpenAllPackagesToUs(instrumentation, module);
      }
    }
  }

  private static boolean isJavaBaseInjected() {
    return ourModule == javaBase;
  }

  private static void exposeAllPackagesToUs(Module module) {
    addReads(module, getUnnamedModule());

    // Expose all packages to our code
    for (String packageName : module.getPackages()) {
      addExports(module, packageName, getUnnamedModule());
      addOpens(module, packageName, getUnnamedModule());
    }
  }

  private static void exportAndOpenAllPackagesToUs(Instrumentation instrumentation, Module module) {
    Set<Module> exposedToUs     = Collections.singleton(ourModule);
    Map<String, Set<Module>> packages = new HashMap<>();

    // Expose all packages to our code
    for (String packageName : module.getPackages()) {
      packages.put(packageName, exposedToUs);
    }

    instrumentation.redefineModule(
      module,
      emptySet(),     // no reads added
      packages,       // export packages
      packages,       // open packages
      emptySet(), emptyMap()  // nothing to use/provide
    );
  }

  private static Module getUnnamedModule() {
    return BootLoader.getUnnamedModule();
  }

}
