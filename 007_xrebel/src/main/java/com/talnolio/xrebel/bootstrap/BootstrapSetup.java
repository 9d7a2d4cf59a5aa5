/*
 * Performs the boot-time setup in a fixed order from its constructor. It first adds an optional
 * bytecode cache transformer. It then applies a processor to the already loaded SecurityManager
 * class through immediate redefinition and registers a processor that disables initLogger.
 * Security providers and charsets are preloaded, and class loader and VM argument diagnostics come
 * last.
 */
package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.BytecodeCache;
import com.talnolio.xrebel.BytecodeCacheTransformer;
import com.talnolio.xrebel.SecurityManagerProcessor;
import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.conf.RebelConfiguration;

import java.nio.charset.Charset;
import java.security.Security;

public class BootstrapSetup {

    public BootstrapSetup(BoottimeServicesImpl bootServices, RebelConfiguration config, BootDiagnostics diagnostics, BytecodeCache bytecodeCache) {
        // Added only when the configuration has a bytecode cache section. Instrumentation runs
        // transformers in the order they were added, so this one comes before any added later.
        if (config.bytecodeCacheConfig != null) {
            bootServices.getInstrumentation().addTransformer(new BytecodeCacheTransformer(bytecodeCache, config.bytecodeCacheConfig));
        }

        // register class transformers that should be run at boot time
        bootServices.addBoottimeCBP(SecurityManager.class, new SecurityManagerProcessor());
        // SecurityManager is already loaded, so its processor takes effect only through this
        // redefinition, done right after registering it.
        bootServices.redefineBoottimeClasses();

        installBootstrapHooks(bootServices);

        // Forces charset loading now; a failure is logged and start-up goes on.
        try {
            Charset.availableCharsets();
        }
        catch (Exception e) {
            diagnostics.logCharsetFailure(e);
        }

        diagnostics.logClassLoaderHierarchy();
        diagnostics.logVmArguments();
    }

    private void installBootstrapHooks(BoottimeServicesImpl bootServices) {

        // make initLogger() unusable, if the class declares it
        bootServices.addCBP("", new AbstractBytecodeTransformer() {
            @Override
            public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException {
                try {
                    CtMethod initLogger = cc.getDeclaredMethod("initLogger");
                    initLogger.setBody("{ throw new UnsupportedOperationException(); }");
                } catch (NotFoundException nfe) {
                    // ignore
                }
            }
        });

        // preload some classes:

        Security.getProviders();
    }

}
