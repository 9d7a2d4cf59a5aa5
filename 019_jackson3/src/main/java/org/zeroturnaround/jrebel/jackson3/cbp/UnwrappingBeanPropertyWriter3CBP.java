/*
 * Rewrites _findAndAddDynamic so that a call to isUnwrappingSerializer counts as true only when
 * the receiver is also an UnwrappingBeanSerializer. Classes without that method are left
 * unchanged.
 */
package org.zeroturnaround.jrebel.jackson3.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class UnwrappingBeanPropertyWriter3CBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The package import lets the unqualified UnwrappingBeanSerializer in the replacement resolve.
    // Here $0 is the call's receiver, and $proceed($$) runs the original call.
    CBPs.process(cp, ctClass)
      .skipIfNoMethod("_findAndAddDynamic")
      .importPackage("tools.jackson.databind.ser.bean")
      .instrument("_findAndAddDynamic", CBPs.replaceMethodCall(
        "isUnwrappingSerializer",
        "$_ = $proceed($$) && $0 instanceof UnwrappingBeanSerializer;"));
  }

}
