/*
 * Runs registered bytecode processors over a few core JDK classes when those classes are redefined
 * through the instrumentation API. The constructor fixes the set of internal class names this
 * transformer will handle. transform checks that set and looks up a processor list keyed by the
 * live Class object, then passes each processor's output to the next. Returning null tells the JVM
 * to keep the bytes it supplied. That happens while services.isRedefining() is true, on first
 * loads, and for classes with no processors.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.cbp.ClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.BoottimeServices;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BytecodeProcessingTransformer implements ClassFileTransformer {
    /**
     * Names are in internal slash form such as java/lang/Thread, matching the className the JVM
     * passes to transform rather than Class.getName().
     */
    private Set<String> transformableClassNames = new HashSet<String>();

    private Map<Class<?>, List<ClassBytecodeProcessor>> processorsByClass;
    private BoottimeServices services;

    public BytecodeProcessingTransformer(BoottimeServices services,
            Map<Class<?>, List<ClassBytecodeProcessor>> processorsByClass) {
        this.processorsByClass = processorsByClass;
        this.services = services;
        // Only redefinitions of these classes are handed to the processors.
        transformableClassNames.add("java/lang/Thread");
        transformableClassNames.add("java/lang/Throwable");
        transformableClassNames.add("java/lang/System");
    }

    @Override
    public byte[] transform(ClassLoader loader, String className,
                            Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
                            byte[] classfileBuffer) throws IllegalClassFormatException {
        // Does no work while isRedefining() reports true; returning null leaves the class bytes as
        // they are.
        if (services.isRedefining())
            return null;

        // classBeingRedefined is null when a class is loaded for the first time, so initial loads
        // never reach the processors.
        if (classBeingRedefined != null
            && transformableClassNames.contains(className)) {
            // The lookup uses the Class object itself as the key, so processors must be registered
            // under that same Class instance.
            Collection<ClassBytecodeProcessor> processors = processorsByClass
                    .get(classBeingRedefined);
            if (processors != null) {
                // Passes the dotted binary name and the class's own loader; for these java.lang
                // classes getClassLoader() returns null.
                return applyProcessors(classBeingRedefined.getName(),
                        classBeingRedefined.getClassLoader(), classfileBuffer,
                        processors);
            }
        }

        return null; // not transformed
    }

    /**
     * Each processor receives the previous processor's output, and a null result keeps the current
     * buffer. For example, if A returns null and B returns new bytes, B sees the original bytes
     * and its result is returned. An empty chain returns the input array unchanged.
     */
    private static byte[] applyProcessors(String className, ClassLoader loader,
                                          byte[] classfileBuffer, Collection<ClassBytecodeProcessor> chain) {
        byte[] buf = classfileBuffer;
        for (ClassBytecodeProcessor processor : chain) {
            byte[] b = processor.process(loader, className, buf);
            if (b != null) buf = b;
        }
        return buf;
    }
}
