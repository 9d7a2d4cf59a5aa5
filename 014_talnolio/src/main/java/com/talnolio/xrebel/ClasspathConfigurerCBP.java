/*
 * Patches a class's addUrlsToRootLoader so that, after the method returns normally, its first
 * argument is passed to ModuleLoaderHelper.urlAdded. GrailsCoreModule registers this processor for
 * the Grails ClasspathConfigurer class.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.clint.grails.ModuleLoaderHelper;

public class ClasspathConfigurerCBP extends JavassistClassBytecodeProcessor {

  private static Logger log = LoggerFactory.getLogger("ClassLoaders");

  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    try {
      CtMethod addUrlsMethod = ctClass.getDeclaredMethod("addUrlsToRootLoader");

      String body =
          "{"
        +  "  " + inject(ModuleLoaderHelper.class) +".urlAdded($1);"
        + "}";

      // insertAfter without the finally flag adds the call only on normal return, so a call that
      // throws reports nothing.
      addUrlsMethod.insertAfter(body);
    } catch (NotFoundException e) {
      // A class without addUrlsToRootLoader gets only this info line and is left unchanged.
      log.info("addUrlsToRootLoader not found in {}", ctClass.getName());
    }
  }
}
