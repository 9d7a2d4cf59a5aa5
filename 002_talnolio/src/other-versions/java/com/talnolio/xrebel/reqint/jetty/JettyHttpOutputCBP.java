package com.talnolio.xrebel.reqint.jetty;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeProcessor;
import com.talnolio.xrebel.sdk.http.RebelOutputStream;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

/**
 * Makes HttpOutput a RebelOutputStream and passes every byte, buffer and content write through the
 * injection manager.
 */
public class JettyHttpOutputCBP extends AbstractBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader classloader, CtClass cc) throws NotFoundException, CannotCompileException {
    pool.importPackage("com.talnolio.xrebel.sdk.http");
    // make it implement RebelOutputStream   
    CtClass outputStreamClass = pool.get(RebelOutputStream.class.getName());
    cc.addInterface(outputStreamClass);
    // add the injection manager field
    CtField field = CtField.make("protected InjectionManager __xr__injectionManager = null;", cc);
    cc.addField(field);
    // modify all output methods to inject xrebel data to response content   
    instrumentOutputMethods(pool, cc);
  } 
  
  private void instrumentOutputMethods(ClassPool pool, CtClass cc) throws CannotCompileException, NotFoundException {
    // add so-called setter method to be used for the injection manager
    String setterCode = "public void __xr__setInjectionManager(InjectionManager injection) { " +
        " __xr__injectionManager = injection;" +
        "}";
    CtMethod setterMethod = CtMethod.make(setterCode, cc);
    cc.addMethod(setterMethod);

    // wrap the int write() method to inject xrebel data
    CtMethod writeMethod = cc.getDeclaredMethod("write", pool.get(new String[] { CtClass.intType.getName() }));
    // The single byte is redirected to the instrumented array write and returns early, so it is
    // injected through the same path. The if (true) makes the return legal before the original
    // body.
    String code  = "{ write(new byte[] { $1 }, 0, 1); if (true) { return; } }";
    writeMethod.insertBefore(code);

    // wrap the byte[] write method to inject xrebel data
    try {
      writeMethod = cc.getDeclaredMethod("write", pool.get(new String[] { byte[].class.getName() }));
      code  = "{" +
          "  if (__xr__injectionManager != null) {" +
          "    byte[] b = __xr__injectionManager.write($1, 0, $1.length);" +
          "    if (b != null) {" +
          "      $1 = b;" +
          "    }" +
          "  }" +
          "}";
      writeMethod.insertBefore(code);
    } catch (NotFoundException e) {
      // method is optional, skip it when absent
    }

    // wrap the array write method to inject xrebel data
    code  = "{" +
        "  if (__xr__injectionManager != null) {" +
        "    byte[] b = __xr__injectionManager.write($$);" +
        "    if (b != null) {" +
        "      $1 = b;" +
        "      $2 = 0;" +
        "      $3 = b.length;" +
        "    }" +
        "  }" +
        "}";

    writeMethod = cc.getDeclaredMethod("write", pool.get(new String[] { byte[].class.getName(), "int", "int" }));
    writeMethod.insertBefore(code);

    // wrap the writeable method to inject xrebel data
    code  = "{" +
        "  if (__xr__injectionManager != null) {" +
        "    $1 = __xr__injectionManager.write($1); " +
        "    if ($1 == null) return; " +
        "  }" +
        "}";
    try {
      writeMethod = cc.getDeclaredMethod("write", pool.get(new String[] { ByteBuffer.class.getName() }));
      writeMethod.insertBefore(code);
    } catch (NotFoundException e) {
      // method is optional, skip it when absent
    }

    // Each content type is tried with and without a Callback parameter; absent overloads are
    // skipped.
    Class[] classes = new Class[] {
        ByteBuffer.class,
        InputStream.class,
        ReadableByteChannel.class
    };
    for (Class c: classes) {
      try {
        writeMethod = cc.getDeclaredMethod("sendContent", pool.get(new String[] { c.getName() }));
        writeMethod.insertBefore(code);
      } catch (NotFoundException e) {
        // method is optional, skip it when absent
      }

      try {
        writeMethod = cc.getDeclaredMethod("sendContent", pool.get(new String[] { c.getName(), "org.eclipse.jetty.util.Callback" }));
        writeMethod.insertBefore("{" +
            "  if (__xr__injectionManager != null) {" +
            "    $1 = __xr__injectionManager.write($1); " +
            "    if ($1 == null) { $2.succeeded(); return; } " +
            "  }" +
            "}");
      } catch (NotFoundException e) {
        // method is optional, skip it when absent
      }
    }
  }
}
