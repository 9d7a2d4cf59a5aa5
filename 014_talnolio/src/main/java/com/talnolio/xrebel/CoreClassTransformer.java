/*
 * Applies registered bytecode processors only to Thread, Throwable and System, and only when they
 * are being redefined; TransformerRegistrationModule installs it when retransformation is not
 * enabled. Every call first checks the services' disabled flag, so disabling takes effect without
 * removing the transformer. Unlike BootTimeRetransformTransformer, it runs no further transformers
 * afterwards.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.cbp.BytecodeProcessor;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CoreClassTransformer implements ClassFileTransformer {

  private Map<Class<?>, List<BytecodeProcessor>> processorsByClass;
  private BoottimeServices services;
  /**
   * Names are in the slash-separated internal form, matching the className the JVM passes to
   * transform.
   */
  private Set<String> systemClassNames = new HashSet<String>();

  public CoreClassTransformer(BoottimeServices services, Map<Class<?>, List<BytecodeProcessor>> processorsByClass) {
    this.processorsByClass = processorsByClass;
    this.services = services;
    systemClassNames.add("java/lang/Thread");
    systemClassNames.add("java/lang/Throwable");
    systemClassNames.add("java/lang/System");
  }

  @Override
  public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
      ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {

    if (services.isDisabled()) {
      return null;
    }

    // Both conditions are needed: classBeingRedefined is non-null only on retransform or redefine,
    // and the name set limits work to three classes, so java/util/List is ignored even if the map
    // has processors for it.
    if (classBeingRedefined != null && systemClassNames.contains(className)) {
      Collection<BytecodeProcessor> clas = processorsByClass.get(classBeingRedefined);

      if (clas != null) {
        // Returns the original buffer rather than null when no processor changed it.
        return applyProcessors(classBeingRedefined.getName(), classBeingRedefined.getClassLoader(), classfileBuffer, clas);
      }
    }

    return null;
  }

  /**
   * Each processor sees the last non-null result; null returns are skipped, and an empty
   * collection gives back the input buffer.
   */
  private static byte[] applyProcessors( String name, ClassLoader loader, byte[] classfileBuffer,
      Collection<BytecodeProcessor> processors) {
    byte[] mutated = classfileBuffer;
    for (BytecodeProcessor processor : processors) {
      byte[] newTransformed = processor.process(loader, name, mutated);
      if (newTransformed != null) {
        mutated = newTransformed;
      }
    }
    return mutated;
  }

}
