/*
 * Disables spring-loaded in two ways at boot. It registers SpringLoadedAgentCBP for the agent
 * class, so a later load of that class gets empty entry points. It also tries to undo an agent
 * that already ran by removing its transformer from the Instrumentation it kept. Both paths share
 * one SpringLoadedAgentCBP instance, whose banner marks a successful removal.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;

@Singleton
public class SpringLoadedCoreModule implements CoreModule {
  private static final Logger log = LoggerFactory.getLogger("SpringLoaded");
  private SpringLoadedAgentCBP agentProcessor = new SpringLoadedAgentCBP();

  @Override
  public void initialize(BoottimeServices services) {
    services.addCBP("org.springsource.loaded.agent.SpringLoadedAgent", agentProcessor);
    disableSpringLoaded();
  }

  private void disableSpringLoaded() {
    try {
      // Passing false avoids running the agent's static initializer. When spring-loaded is not on
      // the system class path this throws ClassNotFoundException, which is logged only at trace.
      Class<?> springLoadedAgent = Class.forName("org.springsource.loaded.agent.SpringLoadedAgent", false, ClassLoader.getSystemClassLoader());
      Field instrumentationField = springLoadedAgent.getDeclaredField("instrumentation");
      instrumentationField.setAccessible(true);
      Field transformerField = springLoadedAgent.getDeclaredField("transformer");
      transformerField.setAccessible(true);

      // Field.get ignores its object argument only for static fields. Any other failure here lands
      // in the general catch below and is logged at info, with the stack at trace.
      Instrumentation instrumentation = (Instrumentation) instrumentationField.get(springLoadedAgent);
      if (instrumentation != null) {
        if (instrumentation.removeTransformer((ClassFileTransformer) transformerField.get(springLoadedAgent))) {
          agentProcessor.printBanner();
        }
      }
    } catch (ClassNotFoundException e) {
      log.trace("Could not disable spring-loaded");
    } catch (Exception e) {
      log.info("Could not disable spring-loaded: " + e);
      log.trace("Could not disable spring-loaded", e);
    }
  }
}
