/*
 * Patches SSLSocketFactory.getDefault in one of two ways, chosen by whether the class declares a
 * field whose type name contains SSLSocketFactory. Without such a field, getDefault first
 * initializes the DefaultFactoryHolder nested class and returns what its __xr__getDefaultFactory
 * method yields, when that is non-null. With one, getDefault saves the field's value on entry. On
 * exit, for threads whose names start with xrebel, it may swap the result for a concrete
 * implementation and restore the field and a static boolean flag. Any failure is only logged at
 * debug level.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.Modifier;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

import javax.net.ssl.SSLSocketFactory;

public class SslTransformsProcessor extends JavassistClassBytecodeProcessor {
  private static final Logger log = LoggerFactory.getLogger("SSLTransforms");

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    try {
      String factoryField = findFactoryField(cc);

      if(factoryField.isEmpty()) {
        // The imports let the injected source use the short names Method, SSLSocketFactory and
        // SSLSocketFactory$DefaultFactoryHolder.
        pool.importPackage("java.lang.reflect.Method");
        pool.importPackage("javax.net.ssl.SSLSocketFactory");
        pool.importPackage("javax.net.ssl.SSLSocketFactory$DefaultFactoryHolder");

        CtMethod getDefaultMethod = cc.getDeclaredMethod("getDefault");
        getDefaultMethod.insertBefore(buildFactoryHolderSnippet());
      } else {
        String enabledField = findBooleanFlagField(cc);

        // The local oldFactory must exist before insertBefore stores into it and insertAfter reads
        // it, so it is declared first.
        cc.getDeclaredMethod("getDefault").addLocalVariable("oldFactory", pool.get(SSLSocketFactory.class.getName()));

        CtMethod getDefaultMethod = cc.getDeclaredMethod("getDefault");
        getDefaultMethod.insertBefore(buildOldFactorySnippet(factoryField));

        getDefaultMethod.insertAfter(buildRestoreSnippet(factoryField, enabledField, pool));
      }
    } catch (Exception ex) {
      log.debug("Failed to patch SSLSocketFactory", ex);
    }
  }

  private String buildFactoryHolderSnippet() {
    // ensureInitialized runs the holder class's static initialization before the reflective call.
    // The method is then looked up by name with no parameters and invoked with a null receiver.
    return "java.lang.invoke.MethodHandles.lookup().ensureInitialized(SSLSocketFactory$DefaultFactoryHolder.class);" +
            "Method method = SSLSocketFactory$DefaultFactoryHolder.class.getMethod(\"__xr__getDefaultFactory\", new Class[0]);" +
            "SSLSocketFactory defaultFactory = (SSLSocketFactory) method.invoke(null, new Object[0]);" +
            "if (defaultFactory != null) {" +
            "  return defaultFactory;" +
            "}";
  }

  private String buildOldFactorySnippet(String factoryField) {
    return "oldFactory = " + factoryField + ";";
  }

  private String buildRestoreSnippet(String factoryField, String enabledField, ClassPool pool) {
    String implClass = findImplementationClass(pool);

    // $_ is getDefault's return value. It is touched only when the thread name starts with xrebel
    // and the returned object's class is DefaultSSLSocketFactory or a supertype of it. In that
    // case the field is reset to its value on entry, and the flag cleared, if the call changed it.
    return "String threadName = Thread.currentThread().getName();" +
            "if(threadName != null && threadName.startsWith(\"xrebel\")) {" +
            "  if($_.getClass().isAssignableFrom(javax.net.ssl.DefaultSSLSocketFactory.class)) {" +
            "    " + buildFallbackSnippet(implClass) +
            "    if(" + factoryField + " != oldFactory) {" +
            "      " + enabledField + " = false;" +
            "      " + factoryField + " = oldFactory;" +
            "    }" +
            "  }" +
            "}";
  }

  private String buildFallbackSnippet(String implClass) {
    // With no known implementation class the fallback is empty and the result stays as returned. A
    // constructor failure inside the injected try is swallowed, which also keeps the original
    // result.
    if (implClass == null) {
      return "";
    }
    return "    try {" +
            "      $_ = new " + implClass + "();" +
            "    }" +
            "    catch (Exception ignore) {" +
            "    }";
  }

  /**
   * Probes the class pool for three implementation class names in a fixed order and returns the
   * first one present, or null when none is.
   */
  private String findImplementationClass(ClassPool pool) {
    for (String className : new String[] {
            "com.ibm.jsse2.SSLSocketFactoryImpl",
            "sun.security.ssl.SSLSocketFactoryImpl",
            "com.sun.net.ssl.internal.ssl.SSLSocketFactoryImpl"
    }) {
      try {
        pool.get(className);
        return className;
      } catch (NotFoundException ex) {
        // try the next one
      }
    }
    return null;
  }

  /**
   * Unlike the lookup in SslDefaultFactoryProcessor, any declared field qualifies, static or not.
   * The first match wins, and an empty string means none was found.
   */
  private String findFactoryField(CtClass cc) {
    String fieldName = "";
    for (CtField ctField : cc.getDeclaredFields()) {
      try {
        if (ctField.getType().getName().contains(SSLSocketFactory.class.getName())) {
          fieldName = ctField.getName();
          break;
        }
      } catch (NotFoundException e) {
        // skip it
      }
    }
    return fieldName;
  }

  private String findBooleanFlagField(CtClass cc) {
    String fieldName = "";
    for (CtField ctField : cc.getDeclaredFields()) {
      // Takes the second space-separated token of the FieldInfo text, the field descriptor, and
      // treats one containing Z, the JVM boolean descriptor, as a candidate. The first static,
      // non-final candidate wins.
      if (ctField.getFieldInfo().toString().split(" ")[1].contains("Z")) {
        int mod = ctField.getModifiers();
        if (Modifier.isStatic(mod) && !Modifier.isFinal(mod)) {
          fieldName = ctField.getName();
          break;
        }
      }
    }
    return fieldName;
  }
}
