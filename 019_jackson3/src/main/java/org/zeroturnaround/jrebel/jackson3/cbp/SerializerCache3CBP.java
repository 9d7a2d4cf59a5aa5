/*
 * Makes each SerializerCache a Runnable that calls flush(), and registers every new instance as a
 * before-reload check. Cached serializers are therefore dropped before classes are checked for
 * changes.
 */
package org.zeroturnaround.jrebel.jackson3.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class SerializerCache3CBP extends CacheAwareJavassistClassBytecodeProcessor {

  // Flushes the serializer cache before each reload check.
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    // Runnable is what addBeforeReloadCheck accepts here, so the generated run() method is the
    // hook.
    ctClass.addInterface(cp.get(Runnable.class.getName()));

    for (CtConstructor constructor : ctClass.getConstructors()) {
      // Only constructors that call super register the instance, so a this(...) chain adds it
      // once.
      if (constructor.callsSuper()) {
        constructor.insertAfter("ReloaderFactory.getInstance().addBeforeReloadCheck($0);");
      }
    }

    // run() only forwards to flush(), so the cache is emptied on each check.
    ctClass.addMethod(CtNewMethod.make("public void run() {" +
      "  flush();" +
      "}", ctClass));
  }

}
