/*
 * Rewrites the output stream class so three write overloads first pass their data to an optional
 * injection manager that may supply replacement data. process adds the RebelOutputStream
 * interface, a manager field that starts as null and a public setter, then patches write(int),
 * write(byte[]) and write(byte[],int,int). Until a manager is set, all writes behave as before,
 * and a null reply from the manager also keeps the caller's data.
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
import com.talnolio.xrebel.sdk.http.RebelOutputStream;
import com.talnolio.xrebel.JavassistNames;

/**
 * Instruments the Tomcat CoyoteOutputStream to allow intercepting the servlet output stream write operations.
 * In addition the class implements the RebelOutputStream interface so that an InjectionManager can be set
 * to replace the data written to the response stream.
 */
public final class CoyoteOutputStreamCBP extends AbstractBytecodeTransformer {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    // These imports let the generated source use short names such as InjectionManager.
    pool.importPackage("java.io");
    pool.importPackage("javax.servlet");
    pool.importPackage(InjectionManager.class.getPackage().getName());
    
    clazz.addInterface(pool.get(RebelOutputStream.class.getName()));
    
    clazz.addField(CtField.make("private InjectionManager __xr__injectionManager = null;", clazz));
    clazz.addMethod(CtMethod.make("public void __xr__setInjectionManager(InjectionManager injection) { " + " __xr__injectionManager = injection;" + "}", clazz));
    
    // write(int) is replaced rather than prefixed because one value may turn into several: the
    // writeChar reply is written one element at a time through the method named name1, each char
    // passed to that int-taking call. Example: a reply of {'o','k'} makes two calls, and the
    // original argument is not written.
    CtMethod m1 = clazz.getDeclaredMethod("write", pool.get(new String[] { "int" }));
    String name1 = JavassistNames.copyMethod(m1).getName();
    m1.setBody("{" +
               "  if (__xr__injectionManager != null) {" +
               "    char[] b = __xr__injectionManager.writeChar($1);" +
               "    if (b != null) {" +
               "      for (int i = 0; i < b.length; i++) {" + 
               "        " + name1 + "((char) b[i]);" +
               "      }" +
               "      return; " +
               "    }" +
               "  } " +
               "  " + name1 + "($$);" +
               "}");

    // write(byte[]) is rewritten the same way, but the whole replacement array goes to the method
    // named copy in one call.
    CtMethod orig = clazz.getDeclaredMethod("write", pool.get(new String[] {
      byte[].class.getName()
    }));
    String copy = JavassistNames.copyMethod(orig).getName();

    orig.setBody("{" +
                 "  if (__xr__injectionManager != null) {" +
                 "    byte[] b = __xr__injectionManager.write($1);" +
                 "    if (b != null) {" +
                 "      " + copy + "(b);" +
                 "      return; " +
                 "    }" +
                 "  } " +
                 "  " + copy + "($$);" +
                 "}");

    // The ranged overload only needs a prefix: the parameters become the replacement array, offset
    // 0 and its full length, so the unchanged body writes all of it.
    clazz.getDeclaredMethod("write", pool.get(new String[] {
      byte[].class.getName(), "int", "int"
    })).insertBefore("{" +
                     "  if (__xr__injectionManager != null) {" +
                     "    byte[] b = __xr__injectionManager.write($$);" +
                     "    if (b != null) {" +
                     "      $1 = b;" +
                     "      $2 = 0;" +
                     "      $3 = b.length;" +
                     "    }" +
                     "  }" +
                     "}");
  }
}
