/*
 * Rewrites a class with Javassist around its SSLSocketFactory-typed field, and the steps in
 * process must run in a fixed order. The field is located and made static before any snippet is
 * compiled, because the snippets read and assign it from static context. The oldFactory local is
 * declared before the initializer code that uses it is inserted. The helpers only look up names or
 * build source strings, and findSslFactoryImpl picks the class the injected code instantiates.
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

/*
 * Makes the SSLSocketFactory field of the processed class static and non-final,
 * patches the class initializer so that xrebel threads try to create a new factory
 * instance and then restore the previous one, and adds a static accessor
 * __xr__getDefaultFactory() for the field.
 */
public class SSLSocketFactoryPatch extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Lets the compiled snippets refer to SSLSocketFactory by its simple name.
    classPool.importPackage("javax.net.ssl.SSLSocketFactory");
    ctClass.setModifiers(Modifier.PROTECTED);
    
    String factoryFieldName = findSslFactoryField(ctClass);
    makeFieldStatic(factoryFieldName, ctClass);
    CtConstructor constructor = ctClass.getClassInitializer();

    constructor.addLocalVariable("oldFactory", classPool.get(SSLSocketFactory.class.getName()));
    patchClassInitializer(constructor, factoryFieldName, classPool);
    
    CtMethod method = CtMethod.make("public static SSLSocketFactory __xr__getDefaultFactory() { return "
        + factoryFieldName + ";" + "}", ctClass);
    ctClass.addMethod(method);
  }
  
  private void patchClassInitializer(CtConstructor constructor, String factoryFieldName,  ClassPool classPool) throws CannotCompileException {
    // Runs at the start of the initializer, so oldFactory holds the field's value from before the
    // initializer assigns anything.
    constructor.insertBefore("oldFactory = " + factoryFieldName + ";");
    
    String factoryClass = findSslFactoryImpl(classPool);
    String factoryInitCode = buildFactoryAssignment(factoryFieldName, factoryClass);
    // On threads whose name starts with xrebel, a fresh instance is constructed and the field is
    // then set back to the saved value; other threads keep whatever the initializer assigned.
    constructor.insertAfter(
        "String threadName = Thread.currentThread().getName();" +
        "if (threadName != null && threadName.startsWith(\"xrebel\")) {" +
             "    " + factoryInitCode + 
             "    " + factoryFieldName + " = oldFactory;" +
        "}");
  }
  
  private void makeFieldStatic(String factoryFieldName, CtClass ctClass) throws NotFoundException {
    CtField factoryField = ctClass.getDeclaredField(factoryFieldName);
    factoryField.setModifiers(Modifier.clear(factoryField.getModifiers(), Modifier.FINAL));
    // This call replaces the whole modifier set, so STATIC becomes the only modifier and the field
    // ends up package-private.
    factoryField.setModifiers(Modifier.STATIC);
  }
  
  private String buildFactoryAssignment(String factoryFieldName, String factoryClass) {
    // When no implementation class is available, the injected branch only restores the saved
    // value.
    if (factoryClass == null) {
      return "";
    }
    // Any exception from the constructor is swallowed, so the class initializer still completes.
    return 
    "try {" +
    factoryFieldName + " = new " + factoryClass + "();" +
    "} catch (Exception ignore) {" +
    "}";
  }
  
  private String findSslFactoryImpl(ClassPool classPool) {
    String[] candidates = {"com.ibm.jsse2.SSLSocketFactoryImpl", 
        "sun.security.ssl.SSLSocketFactoryImpl", "com.sun.net.ssl.internal.ssl.SSLSocketFactoryImpl"};
    
    // Candidates are tried in order, and the first one the class pool can load wins; null means
    // none was found.
    for (String candidate : candidates) {
      try {
        classPool.get(candidate);
        return candidate;
      } catch (NotFoundException ignored) {
      }
    }
    return null;
  }
    
  private String findSslFactoryField(CtClass ctClass) {
    String result = "";
    CtField[] declaredFields = ctClass.getDeclaredFields();
    for (CtField field : declaredFields) {
        try {
            // Matching uses contains on the type name and takes the first matching field in
            // declaration order.
            if (field.getType().getName().contains(SSLSocketFactory.class.getName())) {
                result = field.getName();
                break;
            }
        } catch (NotFoundException ignore) {
        }
    }
    return result;
  }
  
}
