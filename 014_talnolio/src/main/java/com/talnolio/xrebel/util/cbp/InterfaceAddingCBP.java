package com.talnolio.xrebel.util.cbp;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

/**
 * Adds an interface to the processed class unless the class already implements it.
 * Subclasses can override {@link #addInterface(ClassPool, CtClass)} to do more.<br><br>
 *
 * The interface which gets added is looked up from the ClassPool.
 */
public class InterfaceAddingCBP extends JavassistClassBytecodeProcessor {
  /**
   * Fully qualified name, matched against the names in the class file's own interface list.
   */
  private final String interfaceName;
  private final boolean filterOutInterfaces;

  public InterfaceAddingCBP(Class<?> interfaceClass) {
    this(interfaceClass.getName());
  }

  public InterfaceAddingCBP(String interfaceName) {
    this(interfaceName, false);
  }

  /**
   * When filterOutInterfaces is true, interfaces themselves are skipped and left unchanged.
   */
  public InterfaceAddingCBP(String interfaceName, boolean filterOutInterfaces) {
    this.interfaceName = interfaceName;
    this.filterOutInterfaces = filterOutInterfaces;
  }

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
    throws NotFoundException, CannotCompileException
  {
    if (filterOutInterfaces && ctClass.isInterface()) {
      return;
    }
    // Check if we haven't already added the interface.
    if (notYetPatched(ctClass)) {
      addInterface(cp, ctClass);
    }
  }

  /**
   * Throws NotFoundException if the ClassPool cannot resolve interfaceName.
   */
  protected void addInterface(ClassPool cp, CtClass ctClass)
    throws NotFoundException, CannotCompileException
  {
    ctClass.addInterface(cp.get(interfaceName));
  }

  protected boolean notYetPatched(CtClass ctClass) throws NotFoundException {
    // Only directly declared interfaces are checked, so one inherited from a superclass does not
    // stop the interface from being added here.
    for (String currentInterfaceName : ctClass.getClassFile2().getInterfaces()) {
      if (interfaceName.equals(currentInterfaceName)) {
        return false;
      }
    }
    return true;
  }

}
