/*
 * Transformer used only for its side effect: it passes the defining loader of each class it sees
 * to the registry and returns null, leaving the bytes untouched.
 */
package com.talnolio.xrebel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

/**
 * Registers the classloader
 */
public class ClassLoaderRegistrationTransformer implements ClassFileTransformer {

  private final ClassLoaderRegistry registry;

  public ClassLoaderRegistrationTransformer(ClassLoaderRegistry registry) {
    this.registry = registry;
  }

  @Override
  public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
      ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
    // The registry skips loaders it already holds, so after a loader's first class this is only a
    // map lookup.
    registry.registerClassLoader(loader);
    return null;
  }
}
