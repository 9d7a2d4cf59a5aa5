/*
 * Appends code to handleMatch that passes its first argument as the mapping and its third as the
 * variable patterns to the Spring MVC discovery module.
 */
package com.talnolio.xrebel.reqint.mappings.springmvc.cbp;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.reqint.mappings.springmvc.SpringMvcMappingDiscoveryModule;

public class AbstractHandlerMethodMappingCBP extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    // Code added with insertAfter runs only when handleMatch returns normally, not when it throws.
    clazz.getDeclaredMethod("handleMatch").insertAfter(SpringMvcMappingDiscoveryModule.class.getName() + ".discoverMapping($1, $3);");
  }
}
