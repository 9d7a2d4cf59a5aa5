/*
 * Adds the XRebelInnerSpecificMappingInfo interface to the processed class, but only when it
 * declares bestMatchedPattern. Otherwise the NotFoundException is swallowed and the class is left
 * unchanged.
 */
package com.talnolio.xrebel.reqint.mappings.springmvc.cbp;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.reqint.mappings.springmvc.sdk.XRebelInnerSpecificMappingInfo;

public class InnerSpecificMappingInfoCBP extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    try {
      clazz.getDeclaredMethod("bestMatchedPattern");
      clazz.addInterface(pool.getCtClass(XRebelInnerSpecificMappingInfo.class.getName()));
    } catch (NotFoundException e) {
      // class lacks the method; leave it untouched
    }
  }
}
