/*
 * Performs agent startup from premain in a fixed order. It stops if another copy has already
 * started, takes the agent lock, and opens java.base on Java 9 or later. It then builds the
 * runtime and its configuration, installs the shared AgentContext and runs that context's startup
 * task. The bootclasspath check and the timing and trace logs come last.
 */
package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.ServerInfo;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.apache.commons.lang3.JavaVersion;
import com.talnolio.xrebel.bundled.org.apache.commons.lang3.SystemUtils;
import com.talnolio.xrebel.conf.MetadataDirectoryLocator;
import com.talnolio.xrebel.conf.PropertyConfig;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.jdk9.JavaBaseExposer;
import com.talnolio.xrebel.logging.RebelLogger;
import com.talnolio.xrebel.ProductRuntime;
import com.talnolio.xrebel.sdk.unsafe.DirectUnsafeProvider;
import com.talnolio.xrebel.util.AgentLocker;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

public class AgentStarter {

  private static final RebelLogger logger = RebelLogger.create("XRebel");

  public static void start(String name, Instrumentation instrumentation)
      throws NotFoundException, IllegalAccessException,
      NoSuchMethodException, InvocationTargetException {

    // A second -javaagent copy returns here, before any lock, context or transformer is set up.
    if (AgentHelper.checkDuplicateAgent()) {
      return;
    }

    AgentLocker.lock();

    if (SystemUtils.isJavaVersionAtLeast(JavaVersion.JAVA_9)) {
      JavaBaseExposer.install(instrumentation);
    }

    long startTime = System.currentTimeMillis();

    ProductRuntime runtime = new ProductRuntime();
    // resolve configuration
    File metadataDir = new MetadataDirectoryLocator(runtime.unixname()).locateDirectory();
    // The metadata directory is resolved from the runtime's unixname first because the
    // configuration constructor needs it. The same configuration object is then applied to the
    // runtime and passed into AgentContext.
    RebelConfiguration hardCodedConfiguration = new RebelConfiguration(new PropertyConfig(runtime), metadataDir);
    runtime.applyConfiguration(hardCodedConfiguration);

    AgentContext core =
        new AgentContext(instrumentation, runtime, DirectUnsafeProvider.INSTANCE, ServerInfo.current(),
            hardCodedConfiguration);
    // The holder receives the context before the context's startup task runs.
    AgentContextHolder.install(core);

    core.startup.run();

    AgentHelper.checkOnBootclasspath();

    // The measured time starts after the lock and the java.base step. It covers configuration,
    // context startup and the bootclasspath check.
    logger.info("XRebel initialization took {} ms", System.currentTimeMillis() - startTime);

    // Guarded so that the full loaded-class array is fetched and wrapped only when trace logging
    // is on.
    if (logger.isTraceEnabled()) {
      logger.trace("All loaded classes at the end of premain: {}", Arrays.asList(instrumentation.getAllLoadedClasses()));
    }
  }
}
