/*
 * Chooses at initialization which transformer applies the injected map of classes to processors.
 * When retransformation is enabled it installs BootTimeRetransformTransformer, which also chains
 * the services' other transformers. Otherwise it installs CoreClassTransformer, which handles only
 * three java.lang classes.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.cbp.BytecodeProcessor;
import com.talnolio.xrebel.modules.CoreModule;

import java.util.List;
import java.util.Map;

@Singleton
public class TransformerRegistrationModule implements CoreModule {

  private final Map<Class<?>, List<BytecodeProcessor>> processors;

  @Inject
  public TransformerRegistrationModule(Map<Class<?>, List<BytecodeProcessor>> processors) {
    this.processors = processors;
  }

  @Override
  public void initialize(BoottimeServices services) {
    if (services.isRetransformEnabled()) {
      // getTransformers is read once here, and the new transformer keeps the returned list.
      services.addTransformer(new BootTimeRetransformTransformer(processors, services.getTransformers()));
    } else {
      services.addTransformer(new CoreClassTransformer(services, processors));
    }
  }

}
