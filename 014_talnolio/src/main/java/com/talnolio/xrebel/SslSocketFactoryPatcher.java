/*
 * Rewrites a class that holds an SSLSocketFactory field. Its class initializer is patched to save
 * the field's value and, on threads with the tested name prefix, to put that saved value back
 * after the original initialization. It also adds __xr__getDefaultFactory, a copy of the patched
 * initializer turned into a method that returns the field. process runs the steps in a fixed
 * order: locate the field, make it static and non-final, add the local variable, patch the
 * initializer, then copy it.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtConstructor;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.Modifier;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

import javax.net.ssl.SSLSocketFactory;

public class SslSocketFactoryPatcher extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader classLoader, CtClass clazz) throws CannotCompileException, NotFoundException {
    pool.importPackage("javax.net.ssl.SSLSocketFactory");

    clazz.setModifiers(Modifier.PROTECTED);

    // find SSLSocketFactory field
    String sslSocketFactoryFieldName = findSslFactoryField(clazz);

    // updating field to static and non final
    makeFieldStaticNonFinal(sslSocketFactoryFieldName, clazz);

    // the class initializer keeps the previous factory in a local variable
    CtConstructor clinit = clazz.getClassInitializer();
    // The local variable must exist before patchStaticInitializer runs, because both of the
    // snippets it inserts assign oldFactory.
    clinit.addLocalVariable("oldFactory", pool.get(javax.net.ssl.SSLSocketFactory.class.getName()));

    // patch the static initializer so that it remembers the old factory
    patchStaticInitializer(clinit, sslSocketFactoryFieldName, pool);

    // add a copy of the class initializer as a new method returning the factory
    CtMethod getDefaultFactoryMethod = clazz.getClassInitializer().toMethod("__xr__getDefaultFactory", clazz);
    // The copy was taken after the initializer was patched, so the new method also contains the
    // save and restore steps. It is changed before addMethod registers it.
    patchDefaultFactoryGetter(getDefaultFactoryMethod, sslSocketFactoryFieldName);
    clazz.addMethod(getDefaultFactoryMethod);
  }

  private void patchDefaultFactoryGetter(CtMethod method, String sslSocketFactoryFieldName) throws CannotCompileException {
    method.insertBefore(
      "if (" + sslSocketFactoryFieldName + " != null) { " +
      " return " + sslSocketFactoryFieldName + ";" +
      "}"
    );
    // The final return of the field ends the copied body, and the early return inserted before it
    // skips the whole body when the field is already set. Adding 0x0001, the class-file public
    // flag, and replacing the descriptor makes the method return SSLSocketFactory instead of void.
    method.insertAfter("return " + sslSocketFactoryFieldName + ";");

    // setting method modifiers
    method.setModifiers(method.getModifiers() + 0x0001);

    // setting method return value
    method.getMethodInfo().setDescriptor("()Ljavax/net/ssl/SSLSocketFactory;");
  }

  /**
   * The save runs first, so oldFactory holds the field's value before the original initializer
   * code assigns it. For matching threads, the restore block first tries a new instance of the
   * found implementation, ignoring any exception, and then sets the field to oldFactory.
   */
  private void patchStaticInitializer(CtConstructor clinit, String sslSocketFactoryFieldName, ClassPool pool) throws CannotCompileException {
    // remember old factory
    clinit.insertBefore("oldFactory = " + sslSocketFactoryFieldName + ";");

    // find implementation for current Java Runtime env
    String factoryImpl = findSslFactoryImpl(pool);

    // patch static initializer for returning old factory
    clinit.insertAfter(
      "String threadName = Thread.currentThread().getName();" +
      "if (threadName != null && threadName.startsWith(\"xrebel\")) {" +
      "    " + buildFactoryRestore(sslSocketFactoryFieldName, factoryImpl) +
      "    " + sslSocketFactoryFieldName + " = oldFactory;" +
      "}"
    );

  }

  /**
   * Calling setModifiers with STATIC replaces the whole flag set, so after these two calls static
   * is the field's only modifier.
   */
  private void makeFieldStaticNonFinal(String sslSocketFactoryFieldName, CtClass clazz) throws NotFoundException {
    CtField sslSocketFactoryField = clazz.getDeclaredField(sslSocketFactoryFieldName);

    // set non final
    sslSocketFactoryField.setModifiers(Modifier.clear(sslSocketFactoryField.getModifiers(), Modifier.FINAL));

    // set static
    sslSocketFactoryField.setModifiers(Modifier.STATIC);
  }

  private String buildFactoryRestore(String sslSocketFactoryFieldName, String factoryImpl) {
    if (factoryImpl == null) {
      return "";
    }
    return
      "try {" +
        sslSocketFactoryFieldName + " = new " + factoryImpl + "();" +
      "} catch (Exception ignore) {" +
      "}";
  }

  /**
   * Returns the first of these implementation class names that the pool can load, or null when
   * none can. With null, buildFactoryRestore contributes nothing and only the oldFactory
   * assignment remains.
   */
  private String findSslFactoryImpl(ClassPool pool) {
    for (String factoryClass : new String[] {
      "com.ibm.jsse2.SSLSocketFactoryImpl",
      "sun.security.ssl.SSLSocketFactoryImpl",
      "com.sun.net.ssl.internal.ssl.SSLSocketFactoryImpl"
    }) {
      try {
        pool.get(factoryClass);
        return factoryClass;
      } catch (NotFoundException e) {
        // ignore
      }
    }

    return null;
  }

  private String findSslFactoryField(CtClass clazz) {
    String sslSocketFactoryFieldName = "";
    // The first declared field whose type name contains the SSLSocketFactory class name is chosen.
    // Fields whose type cannot be resolved are skipped.
    for (CtField field : clazz.getDeclaredFields()) {
      try {
        if (field.getType().getName().contains(SSLSocketFactory.class.getName())) {
          sslSocketFactoryFieldName = field.getName();
          break;
        }
      } catch (NotFoundException ignored) {
      }
    }
    return sslSocketFactoryFieldName;
  }
}
