/*
 * When configuration.logClassloading is set, registers a ClassFileTransformer that logs, at info
 * level under the "Classloading" logger, each class name and a description of its loader. The
 * transformer returns null, so class bytes are left unchanged. With the flag off, the constructor
 * does nothing.
 */
package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.Platform;
import com.talnolio.xrebel.RebelLoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.logging.RebelLogger;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

public class ClassLoadingLogger {

  public ClassLoadingLogger(Instrumentation instrumentation, RebelLoggerFactory r, RebelConfiguration configuration) {
    if (configuration.logClassloading) {
      final RebelLogger logger = r.createLogger("Classloading");
      instrumentation.addTransformer(new ClassFileTransformer() {

        @Override
        public byte[] transform(ClassLoader loader, String className, Class<?> arg2, ProtectionDomain arg3, byte[] arg4) {
          logger.info("Loading class in {}: {}", Platform.describeLoader(loader), className);
          return null;
        }
      });


    }
  }

}
