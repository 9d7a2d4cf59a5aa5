/*
 * Before setResponseStream's own body runs, its first argument is replaced by the plugin's
 * wrapInputStream($0, $1), so the object stores and later reads the wrapped stream instead of the
 * raw one.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.io.httpclient3.HttpClient3CoreModule;

public class HttpClient3ResponseStreamInstrumenter extends AbstractBytecodeTransformer {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    final String pluginExpression = HttpClient3CoreModule.class.getName() + ".getPlugin(getClass().getClassLoader())";
    clazz.getDeclaredMethod("setResponseStream").insertBefore("{ $1 = " + pluginExpression + ".wrapInputStream($0, $1); }");
  }
  
}
