package com.talnolio.xrebel.reqint.jetty;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.http.RebelWriter;

/**
 * Makes the Jetty 6 writer a RebelWriter so character output can be rewritten by the injection
 * manager.
 */
public class Jetty6OutputWriterCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader classloader, CtClass cc) throws NotFoundException, CannotCompileException {
    pool.importPackage("com.talnolio.xrebel.sdk.http");
    // make it implement RebelWriter
    CtClass writerClass = pool.get(RebelWriter.class.getName());
    cc.addInterface(writerClass);
    // add the injection manager field
    CtField field = CtField.make("private InjectionManager __xr__injectionManager = null;", cc);
    cc.addField(field);
    // modify the char write method to inject xrebel data to response content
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
    // Off and len are reset to 0 and b.length so the original body writes the whole replacement.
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
