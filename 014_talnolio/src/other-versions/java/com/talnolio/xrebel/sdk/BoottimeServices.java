package com.talnolio.xrebel.sdk;

import com.talnolio.xrebel.cbp.ClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.modules.DependentModuleStub;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.util.List;

/**
 * Registration points for bytecode transformers and class processors used while the agent is
 * starting up.
 */
public interface BoottimeServices {
  /**
   * Takes a transformer meant for classes that are already loaded and are being redefined.
   */
  public void addRedefiningTransformer(ClassFileTransformer trans);
  public void addBootTimeRetransformTransformer(ClassFileTransformer trans);
  /**
   * Returns the transformers that were added through addBootTimeRetransformTransformer.
   */
  public List<ClassFileTransformer> getBootTimeRetransformTransformers();
  public void addTransformer(ClassFileTransformer trans);
  
  /**
   * Runs this CBP when the class identified by {@code classAsmIdentifier} is first loaded. As parameter
   * you have to only pass the class name in ASM format, so for example: <code>javax/servlet/Servlet</code>
   * 
   * @param classAsmIdentifier The class name in ASM format
   * @param cbp The CBP to run when the {@code classAsmIdentifier} is first loaded.
   */
  public void addCBP(String classAsmIdentifier, ClassBytecodeProcessor cbp);
  
  /**
   * Runs this CBP when the class identified by {@code classAsmIdentifier} is first loaded. As parameter
   * you have to only pass the class name in ASM format, so for example: <code>javax/servlet/Servlet</code>.
   * The class is loaded as well.
   * 
   * @param classAsmIdentifier The class name in ASM format
   * @param cbp The CBP to run when the {@code classAsmIdentifier} is first loaded.
   * @throws ClassNotFoundException when the class cannot be found.
   */
  public void addCBPAndLoadClass(String classAsmIdentifier, ClassBytecodeProcessor cbp) throws ClassNotFoundException;
  /**
   * Runs the processor on every class that gets loaded, so it pays a cost on each class load.
   */
  public void addCBPForAllClasses(ClassBytecodeProcessor cbp);
  /**
   * Takes interface names as descriptors; a class matches when it implements any one of them.
   */
  public void addCBPForInterfaceImplementations(ClassBytecodeProcessor cbp, String ... ifaceDesc);

  /**
   * Runs this CBP when the class identified by {@code classAsmIdentifier} or one of it's subclasses is first loaded. 
   * As parameter you have to pass the class name in ASM format, so for example: <code>javax/servlet/Servlet</code>
   * 
   * @param classAsmIdentifier The class name in ASM format
   * @param cbp The CBP to run when the {@code classAsmIdentifier} is first loaded.
   */
  public void addCBPForSubclasses(String classAsmIdentifier, ClassBytecodeProcessor cbp);
  /**
   * Registers the same processor under every one of the given names.
   */
  public void addCBP(String[] names, ClassBytecodeProcessor cbp);
  public void addBoottimeCBP(Class<?> cbpClass, ClassBytecodeProcessor cbp);
  /**
   * Registers a module that is set up only when the modules it depends on are present.
   */
  public void addDependentModule(DependentModuleStub<?> module);
  public Instrumentation getInstrumentation();
  
  /**
   * A few CBPs need to be aware if the class that is being transformed was already loaded or not.
   * 
   * @return <code>true</code> if the class that is being transformed has been loaded already.
   */
  public boolean isRedefining();

  /**
   * Registers a class whose SPI entries may need to be modified or removed.
   * @param name - the name of the class that is put to META-INF/services (e.g. javax.servlet.ServletContainerInitializer)
   */
  public void addSpiClass(String name);
  
  /**
   * Whether redefine or retransform should be used.
   * 
   * @return <code>true</code> if retransform should be used
   */
  boolean shouldUseRetransform();
}
