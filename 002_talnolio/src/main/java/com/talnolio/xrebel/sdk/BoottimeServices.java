package com.talnolio.xrebel.sdk;

import com.talnolio.xrebel.cbp.ClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.modules.DependentModuleStub;

import java.lang.instrument.Instrumentation;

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
  void addCBP(String className, ClassBytecodeProcessor cbp);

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
  void addCBPAndLoadClass(String className, ClassBytecodeProcessor cbp) throws ClassNotFoundException;

  /**
   * Registers the CBP to be applied to all classes.
   *
   * @param cbp
   *          CBP
   */
  void addCBPForAllClasses(ClassBytecodeProcessor cbp);

  /**
   * Registers the CBP to be applied for all implementations of the given
   * interfaces.
   * @param cbp
   *          CBP
   * @param interfaceNames
   *          The names of the interfaces.
   */
  void addCBPForInterfaceImplementations(ClassBytecodeProcessor cbp, String ... interfaceNames);

  /**
   * Registers the CBP to be applied to all subclasses of the superclass with
   * a specified name.
   * @param superClassName
   *          super-class name
   * @param cbp
   *          CBP
   */
  void addCBPForSubclasses(String superClassName, ClassBytecodeProcessor cbp);

  /**
   * Adds a boot-time CBP for the given class.
   */
  void addBoottimeCBP(Class<?> scope, ClassBytecodeProcessor cbp);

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
  void addCBP(String[] classNames, ClassBytecodeProcessor cbp);
}
