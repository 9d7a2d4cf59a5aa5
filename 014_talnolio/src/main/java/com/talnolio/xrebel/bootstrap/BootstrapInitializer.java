/*
 * Runs the agent's boot-time setup inside the constructor, in a fixed order. It first adds an
 * optional class-dump transformer. Next comes a SecurityManager patch, which switches Privileged
 * to its unsecured runner only when instrumentClass succeeds. It then queues a processor for a
 * SASL provider class and loads security providers and charsets early. The post-initializer runs
 * last and also receives any charset-loading failure.
 */
package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.ClassDumpTransformer;
import com.talnolio.xrebel.ClassDumper;
import com.talnolio.xrebel.Privileged;
import com.talnolio.xrebel.SecurityManagerPatcher;
import com.talnolio.xrebel.VoidAction;
import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.apache.commons.lang3.SystemUtils;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.conf.RebelConfiguration;

import java.nio.charset.Charset;
import java.security.Security;

public class BootstrapInitializer {

    public BootstrapInitializer(InstrumentingBoottimeServices services, RebelConfiguration config, PostInitializer postInit, ClassDumper dumper) {
        if (config.classDumpFilter != null) {
            services.addTransformer(new ClassDumpTransformer(dumper, config.classDumpFilter));
        }

        // instrumentClass returns false for an unmodifiable class or a failed retransform or
        // redefine; Privileged then keeps its default runner.
        if (services.instrumentClass(SecurityManager.class, new SecurityManagerPatcher())) {
            Privileged.useUnsecuredRunner();
        }
        Privileged.runVoid(new VoidAction() {
            @Override
            public void run() {
                new SystemUtils();
            }
        });

        patchSaslProvider(services);

        try {
            // load the available charsets early
            Charset.availableCharsets();
        } catch (Exception ex) {
            // A failure here is handed over instead of stopping startup; initialize and complete
            // still run below.
            postInit.handleError(ex);
        }

        postInit.initialize();
        postInit.complete();
    }

    private void patchSaslProvider(InstrumentingBoottimeServices services) {
        // replace IBMSASL.initLogger with a body that throws
        services.addClassProcessor("com.ibm.security.sasl.IBMSASL", new JavassistClassBytecodeProcessor() {
            @Override
            public void process(ClassPool cpool, ClassLoader loader, CtClass clazz) throws CannotCompileException {
                try {
                    // setBody replaces the whole method body; a class without initLogger is left
                    // unchanged.
                    clazz.getDeclaredMethod("initLogger").setBody("{ throw new UnsupportedOperationException(); }");
                } catch (NotFoundException ignored) {}
            }
        });

        // load the security providers early
        Security.getProviders();
    }

}
