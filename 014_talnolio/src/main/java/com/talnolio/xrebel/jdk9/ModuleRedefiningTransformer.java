package com.talnolio.xrebel.jdk9;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

public class ModuleRedefiningTransformer implements ClassFileTransformer {

  private Instrumentation instrumentation;

  public ModuleRedefiningTransformer(Instrumentation instrumentation) {
    this.instrumentation = instrumentation;
  }

  @Override
  public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
      ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {

    return transform(null, loader, className, classBeingRedefined, protectionDomain, classfileBuffer);
  }

  public byte[] transform(Module module, ClassLoader loader, String className, Class<?> classBeingRedefined,
      ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {

    ModulesSupport.exposeModule(instrumentation, module);

    // nothing changed
    return null;
  }

}
