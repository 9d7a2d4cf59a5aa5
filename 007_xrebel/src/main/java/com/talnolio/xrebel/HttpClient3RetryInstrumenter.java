/*
 * Moves executeWithRetry's original body into a prefixed copy and replaces it with a wrapper. The
 * wrapper calls beforeExecute with the first argument and the conn field, runs the copy, then
 * calls afterExecute on normal return. An IOException is passed to executionError and rethrown,
 * while other exceptions pass through with no plugin call.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.io.httpclient3.HttpClient3CoreModule;

public class HttpClient3RetryInstrumenter extends AbstractBytecodeTransformer {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    final String pluginExpression = HttpClient3CoreModule.class.getName() + ".getPlugin(getClass().getClassLoader())";

    replaceBody(clazz, clazz.getDeclaredMethod("executeWithRetry"), ""
      + "{"
      + "    try { " + pluginExpression + ".beforeExecute($1, $0.conn); "
      + "     $0.$underlying($1); "
      +          pluginExpression + ".afterExecute($1); "
      + "   } "
      + "   catch(java.io.IOException e) { "
      +          pluginExpression + ".executionError($1, e); "
      + "     throw e; "
      + "   } "
      + " }");
  }

  /**
   * "$underlying" is a textual placeholder replaced through a regex, so "$0.$underlying($1)"
   * becomes a call to the prefixed copy. The copy is added before setBody because the new body
   * refers to it.
   */
  private void replaceBody(CtClass clazz, CtMethod method, String code) throws CannotCompileException {
    String moved = JavassistNames.withXRebelPrefix(method.getName());
    clazz.addMethod(CtNewMethod.copy(method, moved, clazz, null));
    code = code.replaceAll("\\$underlying", moved);
    method.setBody(code);
  }

}
