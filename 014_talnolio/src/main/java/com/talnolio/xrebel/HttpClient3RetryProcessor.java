/*
 * Wraps executeWithRetry so the HttpClient 3 plugin hears about each execution. The wrapper calls
 * beforeExecute with the first argument and the instance's conn field, then runs the original body
 * through a renamed copy, then calls afterExecute. An IOException is reported to executionError
 * and rethrown. Other exceptions pass through with no callback.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.httpclient3.HttpClient3CoreModule;
import com.talnolio.xrebel.JavassistNames;

public class HttpClient3RetryProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    String plugin = HttpClient3CoreModule.class.getName() + ".getPlugin(getClass().getClassLoader())";
    wrapMethod(cc, cc.getDeclaredMethod("executeWithRetry"), "{" +
      "    try {" +
      " " + plugin + ".beforeExecute($1, $0.conn);" +
      "      $0.$underlying($1);" +
      " " + plugin + ".afterExecute($1);" +
      "    } catch(java.io.IOException e) {" +
      " " + plugin + ".executionError($1, e);" +
      "      throw e;" +
      "    }" +
      "  }");
  }

  /**
   * Copies the method under a prefixed name and substitutes that name for every $underlying
   * placeholder in newBody. The body written above has no return value, so the wrapped method must
   * return void.
   */
  private void wrapMethod(CtClass cc, CtMethod method, String newBody) throws CannotCompileException {
    String oldMethodName = JavassistNames.withXRebelPrefix(method.getName());
    cc.addMethod(CtNewMethod.copy(method, oldMethodName, cc, null));
    method.setBody(newBody.replaceAll("\\$underlying", oldMethodName));
  }

}
