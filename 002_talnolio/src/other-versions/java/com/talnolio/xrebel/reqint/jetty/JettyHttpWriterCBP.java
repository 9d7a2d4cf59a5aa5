package com.talnolio.xrebel.reqint.jetty;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeProcessor;
import com.talnolio.xrebel.sdk.http.RebelWriter;
import com.talnolio.xrebel.sdk.reqint.XrInjectionManagerHolder;

/**
 * Makes the Jetty writer a RebelWriter and an XrInjectionManagerHolder so the injection manager
 * can be set and read back.
 */
public class JettyHttpWriterCBP extends AbstractBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader classloader, CtClass cc) throws NotFoundException, CannotCompileException {

    pool.importPackage("com.talnolio.xrebel.sdk.http");

    // make it implement RebelWriter
    CtClass writerClass = pool.get(RebelWriter.class.getName());
    cc.addInterface(writerClass);

    // add the injection manager field
    CtField field = CtField.make("protected InjectionManager __xr__injectionManager = null;", cc);
    cc.addField(field);

    // make it implement XrInjectionManagerHolder
    CtClass holderClass = pool.get(XrInjectionManagerHolder.class.getName());
    cc.addInterface(holderClass);

    // add method to get the injection manager
    String getterCode = "public InjectionManager __xr__getInjectionManager() { return __xr__injectionManager; }";
    CtMethod getterMethod = CtMethod.make(getterCode, cc);
    cc.addMethod(getterMethod);

    // modify the char write method to inject xrebel data into response content
    instrumentWriteMethod(pool, cc);
  }

  private void instrumentWriteMethod(ClassPool pool, CtClass cc) throws CannotCompileException, NotFoundException {
    // add so-called setter method to be used for the injection manager
    String setterCode = "public void __xr__setInjectionManager(InjectionManager injection) { " +
            " __xr__injectionManager = injection;" +
    "}";
    CtMethod setterMethod = CtMethod.make(setterCode, cc);
    cc.addMethod(setterMethod);

    // wrap the write method to inject xrebel data
    CtMethod writeMethod = cc.getDeclaredMethod("write", pool.get(new String[] { char[].class.getName(), "int", "int" }));
    // A replacement array is written whole: offset becomes 0 and length b.length.
    String code  = "{" +
            "  if (__xr__injectionManager != null) {" +
            "    char[] b = __xr__injectionManager.write($$);" +
            "    if (b != null) {" +
            "      $1 = b;" +
            "      $2 = 0;" +
            "      $3 = b.length;" +
            "    }" +
            "  }" +
      "}";
    writeMethod.insertBefore(code);
  }
}
