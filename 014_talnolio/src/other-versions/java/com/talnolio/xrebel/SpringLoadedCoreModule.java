/*
 * Acts in two steps at initialization. It first registers SpringLoadedDisablerCBP as the hook for
 * the agent class. It then reflectively reads the agent's two static fields, so a transformer the
 * agent already installed is also moved.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.modules.CoreModule;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;

/**
 * Disables the spring-loaded agent.
 *
 * <p>The agent's premain and agentmain methods are emptied, and a transformer
 * it has already registered is removed from the instrumentation and handed
 * to the boottime services.</p>
 */
@Singleton
public class SpringLoadedCoreModule implements CoreModule {

  private static final Logger log = LoggerFactory.getLogger("SpringLoaded");

  private SpringLoadedDisablerCBP springLoadedDisabler = new SpringLoadedDisablerCBP();

  @Override
  public void initialize(BoottimeServices services) {
    services.registerHook("org.springsource.loaded.agent.SpringLoadedAgent", springLoadedDisabler);
    disableSpringLoaded(services);
  }

  /**
   * Disable spring-loaded agent.
   */
  private void disableSpringLoaded(BoottimeServices services) {
    try {
      // Passing false loads the class without running its static initializers, and only the system
      // class path is searched; an absent agent ends in the ClassNotFoundException branch with
      // just a trace line.
      Class<?> springLoadedAgent = Class.forName("org.springsource.loaded.agent.SpringLoadedAgent",
          false, ClassLoader.getSystemClassLoader());
      Field instrumentationField = springLoadedAgent.getDeclaredField("instrumentation");
      instrumentationField.setAccessible(true);
      Field transformerField = springLoadedAgent.getDeclaredField("transformer");
      transformerField.setAccessible(true);
      // Both fields are static, so the object passed to get is ignored; a null instrumentation
      // means the agent stored none, and nothing changes.
      Instrumentation instrumentation = (Instrumentation) instrumentationField.get(springLoadedAgent);
      if (instrumentation != null) {
        ClassFileTransformer transformer = (ClassFileTransformer) transformerField.get(springLoadedAgent);
        // The transformer goes to services, and the banner shows, only when removeTransformer
        // reports it was registered.
        if (instrumentation.removeTransformer(transformer)) {
          services.addTransformer(transformer);
          springLoadedDisabler.showBanner();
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
