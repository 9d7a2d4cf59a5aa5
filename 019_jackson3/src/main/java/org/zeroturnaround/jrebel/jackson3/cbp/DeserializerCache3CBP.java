package org.zeroturnaround.jrebel.jackson3.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Runnable is added because the reloader takes the instance itself as its before-reload callback.
 */
public class DeserializerCache3CBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Skips classes without a _cachedDeserializers field; otherwise each instance flushes its cached
   * deserializers before every reload check.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Registration goes after the constructors, so run() never meets an instance whose fields are
    // unset.
    CBPs.process(cp, ctClass)
      .skipIfNoField("_cachedDeserializers")
      .importPackage("org.zeroturnaround.javarebel")
      .addInterface(Runnable.class)
      .insertAfterLeafCtors("{" +
        "  ReloaderFactory.getInstance().addBeforeReloadCheck(this);" +
        "}")
      .addMethod("public void run() {" +
        "  flushCachedDeserializers();" +
        "}");
  }

}
