/*
 * Locates the class's static SSLSocketFactory field by type, builds a source guard that refers to
 * it by name, and inserts that guard at the start of getDefaultSSLSocketFactory. The guard is the
 * only code change, and it depends on the field name found by the search.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.Modifier;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

import javax.net.ssl.SSLSocketFactory;

/**
 * While the static SSLSocketFactory field is still null and the current thread name starts with "xrebel",
 * getDefaultSSLSocketFactory returns SSLSocketFactory.getDefault() instead.
 */
public class SslDefaultFactoryPatcher extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader classLoader, CtClass clazz) throws CannotCompileException, NotFoundException {
    String sslSocketFactoryClassName = SSLSocketFactory.class.getName();
    String staticSslSocketFactoryFieldName = findStaticSslFactoryField(clazz, sslSocketFactoryClassName);
    // getDeclaredMethod throws NotFoundException when the class lacks this method, and process
    // passes that exception on without patching anything.
    CtMethod defaultSslSocketFactory = clazz.getDeclaredMethod("getDefaultSSLSocketFactory");
    defaultSslSocketFactory.insertBefore(buildDefaultFactoryCheck(staticSslSocketFactoryFieldName, sslSocketFactoryClassName));
  }

  private String buildDefaultFactoryCheck(String sslSocketFactoryFieldName, String sslSocketFactoryClassName) {
    // The guard sits before the original body, so for a matching thread the original code never
    // runs while the field is null. Other threads fall through to the unchanged body.
    return
      "if (" + sslSocketFactoryFieldName + " == null) {" +
      "  String threadName = Thread.currentThread().getName();" +
      "  if(threadName != null && threadName.startsWith(\"xrebel\")) {" +
      "    return (" + sslSocketFactoryClassName + ") " + sslSocketFactoryClassName + ".getDefault();" +
      "  }" +
      "}";
  }

  private String findStaticSslFactoryField(CtClass clazz, String factoryClass) {
    String sslSocketFactoryFieldName = "";
    // The first declared field that is static and whose type name contains the SSLSocketFactory
    // class name wins. Fields whose type cannot be resolved are skipped.
    for (CtField field : clazz.getDeclaredFields()) {
      try {
        if (field.getType().getName().contains(factoryClass) &&
          Modifier.isStatic(field.getModifiers())) {
          sslSocketFactoryFieldName = field.getName();
          break;
        }
      } catch (NotFoundException ignored) {
      }
    }
    return sslSocketFactoryFieldName;
  }
}
