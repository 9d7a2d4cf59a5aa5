/*
 * Instruments the addUrlsToRootLoader method of the transformed class so that, after the method
 * returns, its first argument is handed to the static ModuleLoaderHelper.urlAdded.
 * GrailsCoreModule applies it to the Grails ClasspathConfigurer.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.clint.grails.ModuleLoaderHelper;

public class RootLoaderUrlsCBP extends AbstractBytecodeTransformer {

  private static Logger log = LoggerFactory.getLogger("ClassLoaders");

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    try {
      CtMethod addUrlsToRootLoader = cc.getDeclaredMethod("addUrlsToRootLoader");
      StringBuilder sb = new StringBuilder();
      sb.append("{  ");
      sb.append(ModuleLoaderHelper.class.getName());
      sb.append(".urlAdded($1);");
      sb.append("}");
      // insertAfter runs the added call only on normal return, so urlAdded sees the argument after
      // the original body has used it. A class without the method is logged at info and left
      // unchanged rather than failing.
      addUrlsToRootLoader.insertAfter(sb.toString());
    } catch (NotFoundException e) {
      log.info("addUrlsToRootLoader not found in {}", cc.getName());
    }
  }

}
