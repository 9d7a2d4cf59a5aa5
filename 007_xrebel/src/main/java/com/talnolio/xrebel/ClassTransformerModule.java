/*
 * Core module that installs a BytecodeProcessingTransformer during initialize, giving it the
 * boot-time services and the injected map from Class to processor list. Both this module and the
 * transformer keep the map by reference, so entries added to it after installation are visible to
 * the transformer.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.cbp.ClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;

import java.util.List;
import java.util.Map;

@Singleton
public class ClassTransformerModule implements CoreModule {
    private Map<Class<?>, List<ClassBytecodeProcessor>> processors;

    @Inject
    public ClassTransformerModule(
            Map<Class<?>, List<ClassBytecodeProcessor>> processors) {
        this.processors = processors;
    }

    @Override
    public void initialize(BoottimeServices services) {
        services.getInstrumentation().addTransformer(
                new BytecodeProcessingTransformer(services, processors));
    }
}
