/*
 * Runs boot-time setup inside its constructor, in a fixed order. First comes optional class
 * dumping through a ConfiguredTransformer, then a boot-time processor for SecurityManager, applied
 * at once through redefineBoottimeClasses. Next, a processor is registered that replaces an
 * initLogger body, and the charsets and security providers are preloaded. Class loader and VM
 * argument diagnostics run last.
 */
package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.BytecodeStore;
import com.talnolio.xrebel.ConfiguredTransformer;
import com.talnolio.xrebel.SecurityManagerProcessor;
import com.talnolio.xrebel.XRebelStateException;
import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeProcessor;
import com.talnolio.xrebel.conf.RebelConfiguration;

import java.nio.charset.Charset;
import java.security.Security;

public class BootstrapInitializer {

  public BootstrapInitializer(BootstrapServices bootstrapServices, RebelConfiguration configuration,
      BootDiagnostics diagnostics, BytecodeStore store) {
    // dump
    if (configuration.dumpClassesMatching != null) {
      bootstrapServices.getInstrumentation().addTransformer(new ConfiguredTransformer(store, configuration.dumpClassesMatching));
    }

    // SecurityManager is already loaded, so its processor goes through addBoottimeCBP and the
    // redefinition pass right after it, not through the load-time transformer.
    bootstrapServices.addBoottimeCBP(SecurityManager.class, new SecurityManagerProcessor());
    bootstrapServices.redefineBoottimeClasses();

    disableInitLogger(bootstrapServices);
    try {
      // Calling availableCharsets loads the charset providers now. A failure is logged at info
      // level with its cause, and setup continues.
      Charset.availableCharsets();
    } catch (Exception e) {
      diagnostics.logger.info("Loading charsets failed with: " + e.getMessage(), e);
    }

    // run diagnostics
    diagnostics.logClassLoaderHierarchy();
    diagnostics.logVmArguments();
  }

  /**
   * Registers a load-time processor first, then preloads the security providers.
   */
  private void disableInitLogger(BootstrapServices bootstrapServices) {
    bootstrapServices.addCBP("", new AbstractBytecodeProcessor() {

      @Override
      public void process(ClassPool pool, ClassLoader classloader, CtClass cc)
          throws CannotCompileException, XRebelStateException {
        try {
          // If the class declares no initLogger, the NotFoundException is swallowed and the class
          // is left unchanged. Otherwise the method body is replaced with one that throws
          // UnsupportedOperationException.
          CtMethod method = cc.getDeclaredMethod("initLogger");

          method.setBody("{ throw new UnsupportedOperationException(); }");
        } catch (NotFoundException e) {
        }
      }
    });

    // preload the security providers
    Security.getProviders();
  }

}
