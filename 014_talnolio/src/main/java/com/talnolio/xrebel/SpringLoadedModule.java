/*
 * Disables the spring-loaded agent at boot in two ways. First, it registers
 * SpringLoadedAgentDisabler for the agent class, so the agent's entry points are emptied if the
 * class is loaded later. Second, if the agent has already run, it reflectively reads the agent's
 * Instrumentation and transformer and removes that transformer from the JVM. It then hands the
 * transformer to the boottime services instead.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.modules.CoreModule;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;

@Singleton
public class SpringLoadedModule implements CoreModule {

  private static final Logger logger = LoggerFactory.getLogger("SpringLoaded");

  private SpringLoadedAgentDisabler disabler = new SpringLoadedAgentDisabler();

  @Override
  public void initialize(BoottimeServices boottime) {
    boottime.addCBP("org.springsource.loaded.agent.SpringLoadedAgent", disabler);

    disableSpringLoaded(boottime);
  }

  private void disableSpringLoaded(BoottimeServices boottime) {
    try {
      // Passing false loads the class without running its static initializer. If the class is
      // absent, this is logged only at trace level.
      Class agent = Class.forName("org.springsource.loaded.agent.SpringLoadedAgent", false,
          ClassLoader.getSystemClassLoader());

      Field instrumentationField = agent.getDeclaredField("instrumentation");
      instrumentationField.setAccessible(true);

      Field transformerField = agent.getDeclaredField("transformer");
      transformerField.setAccessible(true);

      // A null instrumentation means there is nothing to detach, so the method returns without
      // reading the transformer.
      Instrumentation instrumentation = (Instrumentation) instrumentationField.get(agent);
      if (instrumentation == null)
        return;

      ClassFileTransformer transformer = (ClassFileTransformer) transformerField.get(agent);

      // The transformer is re-registered with boottime, and the notice printed, only when the JVM
      // reports that it actually removed it.
      if (instrumentation.removeTransformer(transformer)) {
        boottime.addTransformer(transformer);
        disabler.printDisableNotice();
      }
    } catch (ClassNotFoundException ignore) {
      logger.trace("Could not disable spring-loaded");
    } catch (Exception e) {
      logger.info("Could not disable spring-loaded: " + e);
      logger.trace("Could not disable spring-loaded", e);
    }
  }
}
