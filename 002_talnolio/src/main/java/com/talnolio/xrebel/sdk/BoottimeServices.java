package com.talnolio.xrebel.sdk;

import com.talnolio.xrebel.cbp.BytecodeProcessor;
import com.talnolio.xrebel.modules.DependentModuleStub;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.util.List;

/**
 * This interface provides "boot-time" bytecode processing related services.
 */
public interface BoottimeServices {

  /**
   * Registers the CBP to be applied to the class with the specified name.
   * @param className
   *          class name
   * @param cbp
   *          CBP
   */
  void addCBP(String className, BytecodeProcessor cbp);

  /**
   * Registers the CBP to be applied to the class with the specified name
   * and loads the class.
   *
   * @param className
   *          class name
   * @param cbp
   *          CBP
   * @throws java.lang.ClassNotFoundException
   */
  void addCBPAndLoadClass(String className, BytecodeProcessor cbp) throws ClassNotFoundException;

  /**
   * Registers the CBP to be applied to all classes.
   *
   * @param cbp
   *          CBP
   */
  void addCBPForAllClasses(BytecodeProcessor cbp);

  /**
   * Registers the CBP to be applied for all implementations of the given
   * interfaces.
   * @param cbp
   *          CBP
   * @param interfaceNames
   *          The names of the interfaces.
   */
  void addCBPForInterfaceImplementations(BytecodeProcessor cbp, String ... interfaceNames);

  /**
   * Registers the CBP to be applied to all subclasses of the superclass with
   * a specified name.
   * @param superClassName
   *          super-class name
   * @param cbp
   *          CBP
   */
  void addCBPForSubclasses(String superClassName, BytecodeProcessor cbp);

  /**
   * Adds a boot-time CBP for the given class.
   */
  void addBoottimeCBP(Class<?> scope, BytecodeProcessor cbp);

  /**
   * Registers a dependent module.
   * @param stub
   */
  void addDependentModule(DependentModuleStub<?> stub);

  /**
   * Exposes the instrumentation API for boot-time processors.
   * 
   * @return The {@link java.lang.instrument.Instrumentation} instance
   */
  Instrumentation getInstrumentation();

  /**
   * Returns true if the agent is reattached to a running JVM instance (redefining classes).
   *
   * @return true if the agent is reattached
   */
  boolean isRedefining();

  /**
   * Registers the CBP to be applied to the classes with the specified names.
   *
   * @param classNames
   *          class names
   * @param cbp
   *          CBP
   */
  void addCBP(String[] classNames, BytecodeProcessor cbp);
  /**
   * Registers a class file transformer with the JVM, taking part in retransformation where the
   * JVM supports it.
   */
  void addTransformer(ClassFileTransformer transformer);

  /**
   * The transformers that other agents registered and that are run before a boot-time processor
   * when a loaded class is redefined.
   */
  List<ClassFileTransformer> getTransformers();

  /**
   * True when the JVM can retransform loaded classes.
   */
  boolean isRetransformEnabled();

  /**
   * True when class processing is switched off, so transformers leave every class untouched;
   * nothing in this build switches it off.
   */
  default boolean isDisabled() {
    return false;
  }

  /**
   * The agent's own class file transformer, the one the processors registered here run in.
   */
  ClassFileTransformer getTransformer();

  /**
   * Registers the processor to be applied to the classes that extend or implement the class with
   * the specified name.
   */
  void registerInterceptor(String className, BytecodeProcessor interceptor);

  /**
   * Has the class search record the method signatures of the class with the specified name, per
   * class loader, when it meets that class as a supertype.
   */
  void registerClassName(String className);
}
