/*
 * Rewrites the given writer class so three of its write overloads first offer their data to an
 * optional injection manager, which may return replacement data. process adds the RebelWriter
 * interface, a manager field that starts as null and a public setter for it, then calls
 * redirectWriteInt to patch write(int), write(char[],int,int) and write(String,int,int). Until a
 * non-null manager is set, every patched write behaves as before, and a null reply from the
 * manager also keeps the caller's data.
 */
package com.talnolio.xrebel.reqint.catalina;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.http.InjectionManager;
import com.talnolio.xrebel.sdk.http.RebelWriter;
import com.talnolio.xrebel.JavassistNames;

/**
 * Instruments the Tomcat CoyoteWriter to allow intercepting the servlet writer write operations.
 * In addition the class implements the RebelWriter interface so that an InjectionManager can be set
 * to replace the data written to the response.
 */
public class CoyoteWriterCBP extends AbstractBytecodeTransformer {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws NotFoundException, CannotCompileException {
    // The source strings below are compiled by Javassist and no import is registered on the pool
    // here, so the manager type is spliced in by its fully qualified name.
    String intfMngrClass = InjectionManager.class.getName();
    clazz.addInterface(pool.get(RebelWriter.class.getName()));
    clazz.addField(CtField.make("private " + intfMngrClass + " __xr__injectionManager = null;", clazz));
    clazz.addMethod(CtMethod.make("public void __xr__setInjectionManager(" + intfMngrClass + " injection) {" + "  __xr__injectionManager = injection;" + "}", clazz));
    
    redirectWriteInt(clazz, pool);
  }

  private void redirectWriteInt(CtClass clazz, ClassPool pool) throws CannotCompileException, NotFoundException {
    // write(int) is replaced rather than prefixed because one value may turn into many: the new
    // body treats the method named name1 as the original implementation and calls it once per
    // returned byte. Example: a reply of {72, 105} makes two calls, with 72 and then 105, and the
    // original argument is never written.
    CtMethod m1 = clazz.getDeclaredMethod("write", pool.get(new String[] { "int" }));
    String name1 = JavassistNames.copyMethod(m1).getName();
    m1.setBody("{" +
               "  if (__xr__injectionManager != null) {" +
               "    byte[] b = __xr__injectionManager.write($1);" +
               "    if (b != null) {" +
               "      for (int i = 0; i < b.length; i++) {" +
               "        " + name1 + "((int) b[i]);" +
               "      }" +
               "      return; " +
               "    }" +
               "  } " +
               "  " + name1 + "($$);" +
               "}");

    // The ranged overloads only need a prefix: it reassigns the parameters to the replacement with
    // offset 0 and its full length, so the unchanged body writes all of it. A 5-char reply runs
    // the body as (b, 0, 5), whatever range the caller passed.
    clazz.getDeclaredMethod("write", pool.get(new String[] {
      char[].class.getName(), "int", "int"
    })).insertBefore("{" +
                     "  if (__xr__injectionManager != null) {" +
                     "    char[] b = __xr__injectionManager.write($$);" +
                     "    if (b != null) {" +
                     "      $1 = b;" +
                     "      $2 = 0;" +
                     "      $3 = b.length;" +
                     "    }" +
                     "  }" +
                     "}");

    // The String overload gets the same prefix, taking the length from length().
    clazz.getDeclaredMethod("write", pool.get(new String[] {
      String.class.getName(), "int", "int"
    })).insertBefore("{" +
                     "  if (__xr__injectionManager != null) {" +
                     "    String b = __xr__injectionManager.write($$);" +
                     "    if (b != null) {" +
                     "      $1 = b;" +
                     "      $2 = 0;" +
                     "      $3 = b.length();" +
                     "    }" +
                     "  }" +
                     "}");
  }
}
