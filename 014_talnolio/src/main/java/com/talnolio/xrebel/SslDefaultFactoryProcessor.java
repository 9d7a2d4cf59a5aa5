/*
 * Patches HttpsURLConnection.getDefaultSSLSocketFactory. While the static SSLSocketFactory field
 * it finds is still null, a calling thread whose name starts with xrebel gets
 * SSLSocketFactory.getDefault() and returns early. Other threads, and every thread once the field
 * is set, run the original body.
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

public class SslDefaultFactoryProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    String socketFactoryClass = SSLSocketFactory.class.getName();
    String factoryImplField = findStaticFactoryField(cc, socketFactoryClass);

    CtMethod getDefaultSSLSocketFactoryMethod = cc.getDeclaredMethod("getDefaultSSLSocketFactory");
    getDefaultSSLSocketFactoryMethod.insertBefore(buildGuardSnippet(factoryImplField, socketFactoryClass));
  }

  private String buildGuardSnippet(String factoryImplField, String socketFactoryClass) {
    return "if (" + factoryImplField + " == null) {" +
            "  String threadName = Thread.currentThread().getName();" +
            "  if(threadName != null && threadName.startsWith(\"xrebel\")) {" +
            "    return (" + socketFactoryClass + ") " + socketFactoryClass + ".getDefault();" +
            "  }" +
            "}";
  }

  /**
   * Returns the name of the first declared static field whose type name contains the
   * SSLSocketFactory class name. Fields whose type cannot be resolved are skipped. An empty string
   * comes back when none matches.
   */
  private String findStaticFactoryField(CtClass cc, String socketFactoryClass) {
    String fieldName = "";
    for (CtField ctField : cc.getDeclaredFields()) {
      try {
        if (ctField.getType().getName().contains(socketFactoryClass) && Modifier.isStatic(ctField.getModifiers())) {
          fieldName = ctField.getName();
          break;
        }
      } catch (NotFoundException e) {
        // skip it
      }
    }
    return fieldName;
  }
}
