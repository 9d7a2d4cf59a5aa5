/*
 * Runs the agent start-up after the duplicate-agent check. It creates the ProductRuntime and
 * locates the metadata directory from its unixname. It then loads properties into a
 * RebelConfiguration, configures the runtime with it and builds XRebelModule2 for PluginBootstrap.
 * The start-up UI and the boot class path warning follow, and the elapsed time is logged.
 */
package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.ModuleInitializer;
import com.talnolio.xrebel.ProductRuntime;
import com.talnolio.xrebel.XRebelLoggerFactory;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.MetadataDirectoryLocator;
import com.talnolio.xrebel.conf.PropertiesConfiguration;
import com.talnolio.xrebel.conf.PropertiesLoader;
import com.talnolio.xrebel.conf.PropertySourceReader;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.logging.LoggingStreams;
import com.talnolio.xrebel.sdk.unsafe.DirectUnsafeProvider;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

/**
 * Agent entry point and initialization.
 */
public class AgentInitializer {

    public static void startAgent(String agentArgs, Instrumentation instrumentation)
            throws NotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // A second -javaagent entry gets true here and returns before anything else is
        // initialized.
        boolean duplicate = AgentHelper.checkDuplicateAgent();
        if (duplicate) {
            return;
        }

        ModuleInitializer.initialize();

        // The logged time is measured from here, so ModuleInitializer.initialize is not included
        // in it.
        final long startupTime = System.currentTimeMillis();
        XRebelLoggerFactory.useNopLogger = false;

        // first we create the product runtime
        ProductRuntime runtime = new ProductRuntime();

        File metadataDirectory = new MetadataDirectoryLocator(runtime.unixname()).locateDirectory();

        // load the configuration
        PropertiesLoader confLoader = new PropertiesLoader(runtime);
        PropertiesConfiguration global = confLoader.load();
        // The global properties are wrapped in a PropertySourceReader before building the
        // configuration. The runtime is configured with the same config object that the module
        // receives next.
        RebelConfiguration config = new RebelConfiguration(new PropertySourceReader(global), metadataDirectory);
        runtime.configure(config);

        XRebelModule2 module = new XRebelModule2(
            instrumentation,
            runtime,
            DirectUnsafeProvider.INSTANCE,
            LoggingStreams.createDefault(),
            config
        );
        PluginBootstrap.bootstrap(module);

        // The start-up UI is shown only after PluginBootstrap has run on the module.
        module.startupNotifier.showUi();

        // The boot class path warning is printed after the start-up UI, not before it.
        AgentHelper.checkOnBootclasspath();

        Logger log = LoggerFactory.getLogger("XRebel");
        log.info("XRebel initialization took {} ms", System.currentTimeMillis() - startupTime);

        // The list of every loaded class is built only when trace output is on.
        if (log.isTraceEnabled()) {
            // logging all so-far-loaded classes
            log.trace("All loaded classes at the end of premain: {}", Arrays.asList(instrumentation.getAllLoadedClasses()));
        }
    }

}
