/*
 * Contract for adding, ordering and removing class file transformers, for registering bytecode
 * processors against hook points or classes, and for registering dependent modules. It also
 * exposes the underlying java.lang.instrument Instrumentation and reports whether the service is
 * ready and active.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.cbp.BytecodeProcessor;
import com.talnolio.xrebel.modules.DependentModuleStub;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.util.List;

public interface BoottimeServices {
    void addTransformer(ClassFileTransformer transformer);

    void removeTransformer(ClassFileTransformer transformer);

    List<ClassFileTransformer> getTransformers();

    void addTransformerFirst(ClassFileTransformer transformer);

    void registerHook(String hookPoint, BytecodeProcessor hook);

    void registerAdvice(BytecodeProcessor advice);

    /**
     * Because hookClasses is varargs, callers may pass zero, one or several class names, or an
     * explicit String array.
     */
    void registerAdviceFor(BytecodeProcessor advice, String... hookClasses);

    void unregisterHook(String hookPoint, BytecodeProcessor hook);

    void registerHooks(String[] hookPoints,  BytecodeProcessor hook);

    void registerClassHook(Class<?> targetClass, BytecodeProcessor classHook);

    void registerModule(DependentModuleStub<?> module);

    Instrumentation getInstrumentation();

    ClassFileTransformer getTransformer();

    boolean isReady();

    boolean isActive();

    void enableFeature(String feature);
}
