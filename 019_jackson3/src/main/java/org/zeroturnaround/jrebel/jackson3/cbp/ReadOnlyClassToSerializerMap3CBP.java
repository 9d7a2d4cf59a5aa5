package org.zeroturnaround.jrebel.jackson3.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ReadOnlyClassToSerializerMap3CBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Skips classes without a _buckets field; otherwise each read-only snapshot empties its buckets
   * before every reload check, so its lookups miss and go to the (flushed) shared cache.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CBPs.process(cp, ctClass)
      .skipIfNoField("_buckets")
      .importPackage("org.zeroturnaround.javarebel")
      .addInterface(Runnable.class)
      .insertAfterLeafCtors("{" +
        "  ReloaderFactory.getInstance().addBeforeReloadCheck(this);" +
        "}")
      .addMethod("public void run() {" +
        "  for (int i = 0; i < _buckets.length; i++) {" +
        "    _buckets[i] = null;" +
        "  }" +
        "}");
  }

}
