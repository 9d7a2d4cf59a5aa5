/*
 * Inserts code at the start of setResponseStream that replaces its first argument with the
 * plugin's wrapInputStream result. The rest of the method therefore stores and uses the wrapper,
 * not the raw stream.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.httpclient3.HttpClient3CoreModule;

public class HttpClient3ResponseProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    // Compiled into the target class, so the plugin is resolved through the loader of the
    // instrumented object's class.
    String pluginAccessor = HttpClient3CoreModule.class.getName() + ".getPlugin(getClass().getClassLoader())";
    CtMethod method = cc.getDeclaredMethod("setResponseStream");
    method.insertBefore("{ $1 = " + pluginAccessor + ".wrapInputStream($0, $1); }");
  }

}
