/*
 * Adds a ClassFileTransformer only when logClassLoading is configured. It logs the loader identity
 * and name of every class passed to it and returns null, which leaves the bytes unchanged.
 */
package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.Platform;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

public class ClassLoadingLogger {

    public ClassLoadingLogger(Instrumentation instrumentation, final RebelConfiguration config) {
        if (config.logClassLoading) {
            final Logger logger = LoggerFactory.getLogger("Classloading");
            instrumentation.addTransformer(new ClassFileTransformer() {
                @Override
                public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) {
                    logger.info("Loading class in {}: {}", Platform.identityString(loader), className);
                    return null;
                }
            });
        }
    }

}
