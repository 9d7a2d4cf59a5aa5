/*
 * Implements the boot-time instrumentation services over a java.lang.instrument Instrumentation
 * handle. Per-name and global bytecode processors go to one main ClassTransformer registered at
 * construction. Interface, subclass and interceptor processors go to a ProcessorRegistry, which a
 * RegistryDispatchProcessor holds as a global listener. Processors for already loaded classes are
 * recorded in retransformTargets and queued in pendingTransformers. retransformAll asks the JVM to
 * retransform every recorded class when it can. Otherwise redefineAll builds new bytes itself,
 * passing them through the redefine transformers and then each queued processor, and swaps them in
 * while the redefining flag is set.
 */
package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.ClassDumper;
import com.talnolio.xrebel.ClassLoaderSupport;
import com.talnolio.xrebel.FeatureFlags;
import com.talnolio.xrebel.ProcessorRegistry;
import com.talnolio.xrebel.RegistryDispatchProcessor;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.BytecodeProcessor;
import com.talnolio.xrebel.modules.DependentModuleLoader;
import com.talnolio.xrebel.modules.DependentModuleStub;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InstrumentingBoottimeServices implements BoottimeServices {

    private final Logger logger = LoggerFactory.getLogger("Bootstrap");

    private final Instrumentation instrumentation;
    /**
     * Receives the bytes of each class that a processor changes on the redefine path, through
     * dumpClass.
     */
    private final ClassDumper classCache;
    private final DependentModuleLoader moduleRegistry;
    /**
     * Queue drained by redefineAll(); it is cleared after each pass, so it only holds the classes
     * given processors since then.
     */
    private final Map<Class<?>, List<BytecodeProcessor>> pendingTransformers = new HashMap<Class<?>, List<BytecodeProcessor>>();
    /**
     * Every class given a processor by addBoottimeCBP or instrumentClass, with its processor list.
     * Unlike pendingTransformers, this class never clears it, so each retransformAll call covers
     * all of these classes.
     */
    public final Map<Class<?>, List<BytecodeProcessor>> retransformTargets = new HashMap<Class<?>, List<BytecodeProcessor>>();
    private final ClassTransformer mainTransformer;
    /**
     * Transformers applied in insertion order to class bytes on the redefine path, before each
     * processor; only addRedefineTransformer fills it.
     */
    private final List<ClassFileTransformer> transformers = Collections.synchronizedList(new ArrayList<ClassFileTransformer>());
    private final ProcessorRegistry bytecodeProcessors;
    private final ClassLoaderSupport classLoaderSupport;
    private final List<ClassFileTransformer> otherTransformers = Collections.synchronizedList(new ArrayList<ClassFileTransformer>());
    /**
     * Read once; it picks the retransform or redefine path and sets the retransform capability
     * given to transformers from addTransformer.
     */
    private final boolean retransformSupported;

    /**
     * Volatile so isRedefining sees updates from any thread; it is true only inside
     * redefineClass's try block.
     */
    private volatile boolean redefining = false;

    public InstrumentingBoottimeServices(Instrumentation instrumentation, ClassDumper classDumper, DependentModuleLoader moduleRegistry, ClassLoaderSupport classLoaderSupport) {
        this.instrumentation = instrumentation;
        this.classCache = classDumper;
        this.moduleRegistry = moduleRegistry;

        this.retransformSupported = instrumentation.isRetransformClassesSupported();

        mainTransformer = new ClassTransformer(classDumper);
        bytecodeProcessors = new ProcessorRegistry();
        this.classLoaderSupport = classLoaderSupport;
        // Interface, subclass and interceptor registrations only go into the registry; this one
        // global listener is given that registry, so later registrations need no new listener.
        mainTransformer.addGlobalListener(new RegistryDispatchProcessor(bytecodeProcessors, classLoaderSupport));
        // The single-argument addTransformer registers it without retransform capability, so the
        // JVM calls it for loads and redefinitions but not for retransformations.
        instrumentation.addTransformer(mainTransformer);
    }

    public void addRedefineTransformer(ClassFileTransformer transformer) {
        transformers.add(transformer);
    }

    public void addOtherTransformer(ClassFileTransformer transformer) {
        otherTransformers.add(transformer);
    }

    @Override
    public List<ClassFileTransformer> getTransformers() {
        return otherTransformers;
    }

    @Override
    public void addTransformer(ClassFileTransformer transformer) {
        // Unlike the main transformer, these are registered as retransform-capable whenever the
        // JVM supports retransformation.
        instrumentation.addTransformer(transformer, retransformSupported);
    }

    @Override
    public void addCBP(String classNameToInstrument, BytecodeProcessor processor) {
        mainTransformer.addClassListener(classNameToInstrument, processor);
    }

    @Override
    public void addCBPForAllClasses(BytecodeProcessor processor) {
        mainTransformer.addGlobalListener(processor);
    }

    @Override
    public void addDependentModule(DependentModuleStub<?> stub) {
        moduleRegistry.addStub(stub);
    }

    @Override
    public void addCBP(String[] classesToInstrument, BytecodeProcessor processor) {
        for (String classToInstrument : classesToInstrument) {
            mainTransformer.addClassListener(classToInstrument, processor);
        }
    }

    // Queues a processor for an already loaded class; applied by retransformAll()
    @Override
    public void addBoottimeCBP(Class<?> clazz, BytecodeProcessor processor) {
        // The first processor for a class creates one list, stored in both maps, or takes the one
        // already recorded for it; duplicates of the same processor are not filtered.
        List<BytecodeProcessor> procs = pendingTransformers.get(clazz);
        // Example: instrumentClass(A, p1) followed by addBoottimeCBP(A, p2) leaves both maps
        // pointing at one list [p1, p2], so a redefine pass runs p1 and then p2.
        if (procs == null) {
            procs = retransformTargets.containsKey(clazz) ? retransformTargets.get(clazz) : new ArrayList<BytecodeProcessor>(1);
            pendingTransformers.put(clazz, procs);
            retransformTargets.put(clazz, procs);
        }

        procs.add(processor);
    }

    @Override
    public void addCBPForInterfaceImplementations(BytecodeProcessor processor, String... classesToInstrument) {
        for (String classToInstrument : classesToInstrument) {
            // Goes to the registry, not the main transformer; the same processor is registered
            // under each name.
            bytecodeProcessors.register(classToInstrument, processor);
        }
    }

    @Override
    public void addCBPForSubclasses(String classNameToInstrument, BytecodeProcessor processor) {
        bytecodeProcessors.registerSuper(classNameToInstrument, processor);
    }

    @Override
    public void addCBPAndLoadClass(String className, BytecodeProcessor processor) throws ClassNotFoundException {
        addCBP(className, processor);
        // The processor is registered before loading so the main transformer sees the load. If the
        // class is already loaded, forName returns it without a new load. forName resolves through
        // this class's defining loader.
        Class.forName(className);
    }

    @Override
    public void registerInterceptor(String className, BytecodeProcessor interceptor) {
        bytecodeProcessors.register(className, interceptor);
    }

    @Override
    public void registerClassName(String className) {
        classLoaderSupport.registerClassName(className);
    }

    /**
     * Retransforms each class in retransformTargets separately, so a logged failure on one does
     * not stop the rest. Only a VerifyError is rethrown, which ends the loop. This path leaves
     * pendingTransformers untouched.
     */
    public void retransformAll() {
        if (retransformSupported) {
            for (Class<?> clazz : retransformTargets.keySet()) {
                try {
                    if (instrumentation.isModifiableClass(clazz)) {
                        instrumentation.retransformClasses(clazz);
                    } else {
                        logger.warn("Attempted to retransform unmodifiable class " + clazz.getName());
                    }
                } catch (UnmodifiableClassException ex) {
                    if (FeatureFlags.ibmOrOpenJ9) {
                        logger.warn("Class {} is unmodifiable. Check that you are using -Xshareclasses:none", clazz.getName(), ex);
                    } else {
                        logger.error("Failed to modify unmodifiable class during retransform: " + clazz.getName(), ex);
                    }
                } catch (UnsupportedOperationException ex) {
                    logger.error("Failed to execute unsupported operation while retransfroming " + clazz.getName(), ex);
                } catch (VerifyError ve) {
                    logger.error("Failed with verify on retransfroming " + clazz.getName(), ve);
                    throw ve;
                }
            }
        } else {
            // The fallback handles only the classes queued in pendingTransformers since the last
            // redefine pass.
            logger.error("Retransform not supported, falling back to redefine");
            redefineAll();
        }
    }

    private void redefineAll() {
        if (!instrumentation.isRedefineClassesSupported()) {
            // The queued entries are dropped without being applied; retransformTargets still lists
            // them.
            pendingTransformers.clear();
            return;
        }

        for (Map.Entry<Class<?>, List<BytecodeProcessor>> entry : pendingTransformers.entrySet()) {
            redefineClass(entry.getKey(), entry.getValue());
        }

        pendingTransformers.clear();
    }

    /**
     * Folds the processors over the bytes: each one sees the latest non-null result, and a null
     * result leaves the bytes unchanged. Example: with [p1, p2], p1 returning null and p2
     * returning b2, the class is redefined with b2. Returns false when no processor produced bytes
     * or redefineClasses threw a caught exception.
     */
    private boolean redefineClass(Class<?> clazz, List<BytecodeProcessor> procs) {
        byte[] bytes = null;
        for (BytecodeProcessor processor : procs) {
            byte[] newBytes = applyTransformers(clazz, processor, bytes);
            if (newBytes != null) {
                bytes = newBytes;
            }
        }

        if (bytes != null) {
            logger.debug("Redefining {}", clazz.getName());
            boolean success = true;
            try {
                // Set before the modifiability check and reset in finally, so it never stays true
                // after this attempt, even if an exception escapes.
                redefining = true;
                if (instrumentation.isModifiableClass(clazz)) {
                    instrumentation.redefineClasses(
                        new ClassDefinition(clazz, bytes)
                    );
                } else {
                    logger.warn("Attempted to redefine unmodifiable class " + clazz.getName());
                }
            } catch (ClassNotFoundException ex) {
                logger.error("Class not found" + clazz.getName(), ex);
                success = false;
            } catch (UnmodifiableClassException ex) {
                logger.error("Failed to modify unmodifiable class during redefine: " + clazz.getName(), ex);
                success = false;
            } catch (UnsupportedOperationException ex) {
                logger.error("Failed to execute unsupported operation while redefining " + clazz.getName(), ex);
                success = false;
            } finally {
                redefining = false;
            }

            return success;
        }

        return false;
    }

    /**
     * Checks modifiability first, so an unmodifiable class is neither recorded nor touched. The
     * processor is then appended to retransformTargets, so later retransformAll calls include the
     * class. With retransformation the JVM is asked to retransform right away; otherwise the class
     * is redefined with this processor alone.
     */
    public boolean instrumentClass(final Class<?> clazz, BytecodeProcessor processor) {
        if (!instrumentation.isModifiableClass(clazz)) {
            logger.warn("Attempted to modify unmodifiable class " + clazz.getName());
            return false;
        }

        List<BytecodeProcessor> procs = retransformTargets.get(clazz);
        if (procs == null) {
            procs = new ArrayList<BytecodeProcessor>(1);
            retransformTargets.put(clazz, procs);
        }

        procs.add(processor);

        if (retransformSupported) {
            try {
                instrumentation.retransformClasses(clazz);
                return true;
            } catch (UnmodifiableClassException ex) {
                logger.error("Failed to modify unmodifiable class during retransform: " + clazz.getName(), ex);
            } catch (UnsupportedOperationException ex) {
                logger.error("Failed to execute unsupported operation while retransforming " + clazz.getName(), ex);
            }
        } else if (instrumentation.isRedefineClassesSupported()) {
            // Only this processor runs here, not the whole recorded list, and pendingTransformers
            // is not updated.
            return redefineClass(clazz, Collections.<BytecodeProcessor>singletonList(processor));
        }

        return false;
    }

    /**
     * Returns only the processor's result. Bytes changed by the transformers therefore survive
     * only when the processor, which works on them, returns non-null.
     */
    private byte[] applyTransformers(Class<?> clazz, BytecodeProcessor processor, byte[] bytes) {
        if (bytes == null) {
            // Null means nothing earlier in this pass produced bytes, so the pass starts from what
            // ClassBytes.readClassBytes returns for the class.
            bytes = ClassBytes.readClassBytes(clazz);
        }

        for (ClassFileTransformer transformer : transformers) {
            try {
                // Transformers get null for classBeingRedefined and for the protection domain,
                // plus the slash-separated internal name: a.b.C becomes a/b/C.
                byte[] newBytes = transformer.transform(clazz.getClassLoader(), clazz.getName().replace('.', '/'), null, null, bytes);
                if (newBytes != null) {
                    bytes = newBytes;
                }
                logger.debug("Class '{}'{} processed by '{}'.", clazz.getName(), (newBytes != null) ? "" : " not", transformer);
            } catch (Exception ex) {
                logger.info("Failed to run 3rd party transformer: {}: {}", transformer, ex);
            }
        }

        byte[] newBytes = processor.process(clazz.getClassLoader(), clazz.getName(), bytes);
        if (newBytes != null) {
            logger.debug("Class '" + clazz.getName() + "' processed by '" + processor + "'.");
            classCache.dumpClass(clazz.getName(), newBytes);
        }

        return newBytes;
    }

    @Override
    public Instrumentation getInstrumentation() {
        return instrumentation;
    }

    @Override
    public ClassFileTransformer getTransformer() {
        return mainTransformer;
    }

    @Override
    public boolean isRedefining() {
        return redefining;
    }

    @Override
    public boolean isRetransformEnabled() {
        return retransformSupported;
    }

    public void excludePackage(String excludePackage) {
        classLoaderSupport.excludePackage(excludePackage);
    }
}
