/*
 * Collects bytecode processors for the agent and applies them in two ways. Processors for classes
 * not yet loaded go to a BytecodeTransformer added to Instrumentation in the constructor,
 * registered per class name, for all classes, or through a ProcessorRegistry for interface
 * implementations and subclasses. Processors for already loaded classes are queued by
 * addBoottimeCBP and applied by redefineBoottimeClasses. That method chains them over the class
 * bytes, stores the results in the bytecode cache and redefines the class while the redefining
 * flag is raised.
 */
package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.BytecodeCache;
import com.talnolio.xrebel.DependentModuleManager;
import com.talnolio.xrebel.ModuleConfiguration;
import com.talnolio.xrebel.ProcessorBinding;
import com.talnolio.xrebel.ProcessorRegistry;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.ClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.modules.DependentModuleStub;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sun.misc.Unsafe;

/**
 * Convenience wrapper to ease registering new bytecode processors.
 */
public class BoottimeServicesImpl implements BoottimeServices {

    private final Logger log = LoggerFactory.getLogger("Bootstrap");

    /**
     * Processors waiting for the next redefineBoottimeClasses run; emptied after each run.
     */
    private final Map<Class<?>, List<ClassBytecodeProcessor>> processorsByClass = new HashMap<Class<?>, List<ClassBytecodeProcessor>>();

    /**
     * Every boot-time processor ever added, per class. Its lists are shared with processorsByClass
     * and are never cleared.
     */
    public final Map<Class<?>, List<ClassBytecodeProcessor>> boottimeProcessors = new HashMap<Class<?>, List<ClassBytecodeProcessor>>();

    private final Instrumentation instrumentation;
    private final Unsafe unsafe;
    private final BytecodeCache bytecodeCache;
    private final DependentModuleManager dependentModules;
    private final BytecodeTransformer transformer;
    private final ProcessorRegistry subclassRegistry;

    /**
     * Volatile, so a thread calling isRedefining sees the current value; true only while
     * redefineClasses runs.
     */
    private volatile boolean redefining = false;

    public BoottimeServicesImpl(Instrumentation instrumentation, Unsafe unsafe, BytecodeCache bytecodeCache, DependentModuleManager dependentModules, ModuleConfiguration configuration) {
        this.instrumentation = instrumentation;
        this.unsafe = unsafe;
        this.bytecodeCache = bytecodeCache;
        this.dependentModules = dependentModules;

        this.transformer = new BytecodeTransformer(bytecodeCache);

        // The same registry instance goes to the ProcessorBinding registered as a global
        // processor. Later addCBPForInterfaceImplementations and addCBPForSubclasses calls add to
        // it.
        subclassRegistry = new ProcessorRegistry();
        transformer.registerGlobalProcessor(new ProcessorBinding(subclassRegistry, configuration));

        // The transformer is added at construction, so processors registered later apply to
        // classes loaded from then on.
        instrumentation.addTransformer(transformer);
    }

    public void addCBP(String clazz, ClassBytecodeProcessor processor) {
        transformer.registerProcessor(clazz, processor);
    }

    public void addCBPForAllClasses(ClassBytecodeProcessor processor) {
        transformer.registerGlobalProcessor(processor);
    }

    public void addDependentModule(DependentModuleStub<?> stub) {
        dependentModules.register(stub);
    }

    public void addCBP(String[] classes, ClassBytecodeProcessor processor) {
        for (String clazz : classes) {
            transformer.registerProcessor(clazz, processor);
        }
    }
    
    /**
     * Registers first, so the processor is in place when Class.forName loads and initializes the
     * class; a class already loaded is not loaded again. If the class is missing, the registration
     * stays and the exception goes to the caller.
     */
    public void addCBPAndLoadClass(String clazz, ClassBytecodeProcessor processor) throws ClassNotFoundException {
        addCBP(clazz, processor);
        Class.forName(clazz);
    }

    public void addBoottimeCBP(Class<?> clazz, ClassBytecodeProcessor processor) {
        // After a redefinition the pending entry is gone, but the list is taken again from
        // boottimeProcessors. The next run therefore reapplies all earlier processors plus the new
        // one. For example, add A, redefine, then add B gives a second run with [A, B] starting
        // again from ClassFileReader.read.
        List<ClassBytecodeProcessor> processors = processorsByClass.get(clazz);
        if (processors == null) {
            processors = boottimeProcessors.containsKey(clazz) ? boottimeProcessors.get(clazz) : new ArrayList<ClassBytecodeProcessor>(1);
            processorsByClass.put(clazz, processors);
            boottimeProcessors.put(clazz, processors);
        }
        processors.add(processor);
    }

    public void addCBPForInterfaceImplementations(ClassBytecodeProcessor processor, String... interfaceNames) {
        for (String interfaceName: interfaceNames) {
            subclassRegistry.register(interfaceName, processor);
        }
    }

    public void addCBPForSubclasses(String className, ClassBytecodeProcessor processor) {
        subclassRegistry.registerSuper(className, processor);
    }

    public void redefineBoottimeClasses() {
        // without redefinition support the pending processors are dropped
        if (!instrumentation.isRedefineClassesSupported()) {
            processorsByClass.clear();
            return;
        }

        for (Map.Entry<Class<?>, List<ClassBytecodeProcessor>> e : processorsByClass.entrySet()) {
            Class<?> clazz = e.getKey();
            List<ClassBytecodeProcessor> processors = e.getValue();

            List<ClassDefinition> classDefinitions = new ArrayList<ClassDefinition>(processors.size());

            // Holds the result of the last processor that changed the class. While it is null,
            // processClass reads the bytes again for the next processor. Example: A returns null,
            // B returns b1, C returns null. A and B each get read bytes, C gets b1, and b1 is
            // redefined.
            byte[] originalBytes = null;
            // parse class, apply transformers:
            for (ClassBytecodeProcessor processor : processors) {
                byte[] processedBytes = processClass(clazz, processor, originalBytes);
                if (processedBytes != null) {
                    originalBytes = processedBytes;
                }
            }
            // If no processor changed anything, the array passed below is empty.
            if (originalBytes != null) {
                classDefinitions.add(new ClassDefinition(clazz, originalBytes));
            }

            try {
                // mark that our redefine is in progress
                redefining = true;

                instrumentation.redefineClasses(classDefinitions.toArray(new ClassDefinition[classDefinitions.size()]));
            } catch (ClassNotFoundException e1) {
                log.error(null, e1);
            } catch (UnmodifiableClassException e1) {
                log.error(null, e1);
            } finally {
                // Cleared in finally, so the flag drops even when redefineClasses throws.
                redefining = false;
            }
        }
        // Reached only if no unchecked exception escaped the loop. The pending map is then
        // emptied, while boottimeProcessors keeps its lists.
        processorsByClass.clear();
    }

    /**
     * Uses the class's own loader and name. Each non-null result is also stored in the bytecode
     * cache under the class name before it is returned.
     */
    private byte[] processClass(Class<?> clazz, ClassBytecodeProcessor processor, byte[] original) {
        final byte[] bytes = original == null ? ClassFileReader.read(clazz) : original;
        final ClassLoader loader = clazz.getClassLoader();
        final byte[] processed = processor.process(loader, clazz.getName(), bytes);

        if (processed != null) {
            log.debug("Class '" + clazz.getName() + "' processed by '" + processor + "'.");
            bytecodeCache.store(clazz.getName(), processed);
        }
        return processed;
    }

    public Instrumentation getInstrumentation() {
        return this.instrumentation;
    }

    @Override
    public boolean isRedefining() {
        return redefining;
    }
}
