/*
 * Uses the transformer callback only as a hook for seeing class loaders as classes are loaded.
 * Each call passes the defining loader to the registry and returns null, leaving the class bytes
 * untouched.
 */
package com.talnolio.xrebel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

public class ClassLoaderRegistrationTransformer implements
        ClassFileTransformer {
    private final ClassLoaderRegistry registry;

    public ClassLoaderRegistrationTransformer(ClassLoaderRegistry registry) {
        this.registry = registry;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className,
                            Class<?> clazz, ProtectionDomain protectionDomain, byte[] buffer)
            throws IllegalClassFormatException {
        registry.register(loader);
        return null;
    }
}
