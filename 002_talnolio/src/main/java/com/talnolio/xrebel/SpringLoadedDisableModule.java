/*
 * Disables a spring-loaded agent along two paths. initialize registers SpringLoadedDisableCBP for
 * the agent class name, then disableSpringLoaded handles an agent class that is already loaded by
 * removing its transformer from the stored Instrumentation. Failures are logged rather than
 * thrown, so startup continues either way.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.modules.CoreModule;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;

@com.talnolio.xrebel.bundled.com.google.inject.Singleton
public class SpringLoadedDisableModule implements CoreModule {
  private static Logger log = LoggerFactory.getLogger("SpringLoaded");

  @Override
  public void initialize(BoottimeServices boottimeServices) {
    boottimeServices.addCBP("org.springsource.loaded.agent.SpringLoadedAgent", new SpringLoadedDisableCBP());
    disableSpringLoaded();
  }

  private void disableSpringLoaded() {
    try {
      // Passing false skips static initialization, so a class that was never initialized still has
      // null fields, and the null check below turns this into a no-op.
      Class agentClass = Class.forName("org.springsource.loaded.agent.SpringLoadedAgent", false, ClassLoader.getSystemClassLoader());

      Field instrumentationField = agentClass.getDeclaredField("instrumentation");
      instrumentationField.setAccessible(true);
      Field transformerField = agentClass.getDeclaredField("transformer");
      transformerField.setAccessible(true);

      Instrumentation instrumentation = (Instrumentation) instrumentationField.get(agentClass);
      // removeTransformer is true only if that transformer was registered and has now been
      // removed.
      if (instrumentation != null && instrumentation.removeTransformer((ClassFileTransformer) transformerField.get(agentClass))) {
        SpringLoadedDisableCBP.printDisableBanner();
      }
    } catch (ClassNotFoundException e) {
      // A missing class means spring-loaded is absent, so this is traced only.
      log.trace("Could not disable spring-loaded", e);
    } catch (Exception e) {
      log.info("Could not disable spring-loaded: " + e);
      log.trace("Could not disable spring-loaded", e);
    }
  }

}
