/*
 * Makes a servlet print writer implement RebelWriter so that an injection manager can rewrite
 * character output before it is written. process adds the interface, a null-initialised
 * __xr__injectionManager field and a setter for it. It then funnels writes through
 * write(CharBuffer), whose original code is copied under a prefixed name while its body is
 * replaced to pass the buffer through the manager first. When the class declares the char-array
 * and String overloads, each is rebodied to wrap its range in a CharBuffer and call
 * write(CharBuffer).
 */
package com.talnolio.xrebel.reqint.undertow;

import com.talnolio.xrebel.JavassistNames;
import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.http.RebelWriter;

public class ServletPrintWriterCBP extends AbstractBytecodeTransformer {

  @Override
  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws NotFoundException, CannotCompileException {
    pool.importPackage("com.talnolio.xrebel.sdk.http");
    ctClass.addInterface(pool.get(RebelWriter.class.getName()));
    ctClass.addField(CtField.make("private InjectionManager __xr__injectionManager = null;", ctClass));
    addInjectionHooks(pool, ctClass);
  }

  private void addInjectionHooks(ClassPool pool, CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.addMethod(CtMethod.make("public void __xr__setInjectionManager(InjectionManager injection) {" + 
        "  __xr__injectionManager = injection;" +
        "}", ctClass));
    
    // java.nio is imported so the generated bodies can name CharBuffer unqualified. Unlike the two
    // later overloads, write(CharBuffer) must be declared, or NotFoundException leaves process.
    pool.importPackage("java.nio");
    
    // write(CharBuffer)
    CtMethod writeBuffer = ctClass.getDeclaredMethod("write", pool.get(new String[] {
      "java.nio.CharBuffer",
    }));
    // The copy keeps the original write(CharBuffer) logic under the name returned by
    // withXRebelPrefix; the new body delegates to it.
    String newMethodName = JavassistNames.withXRebelPrefix(writeBuffer.getName());
    ctClass.addMethod(CtNewMethod.copy(writeBuffer, newMethodName, ctClass, null));
    // With no manager set, the buffer goes straight to the original write. A manager may return a
    // different buffer, and a null or empty result ends the call with nothing written.
    String body =
      "{" +
      "   if (__xr__injectionManager != null) {" +
      // the buffer should not be null, but to be safe..
      "    $1 = __xr__injectionManager.write($1);" + 
      "     if ($1 == null || $1.length() == 0) return;" +
      "   }" +
      newMethodName + "($1); " + 
      "}";
    writeBuffer.setBody(body);
    
    // write(char[], int, int)
    try {
      CtMethod writeCharArr = ctClass.getDeclaredMethod("write", pool.get(new String[] {
        char[].class.getName(),
        "int",
        "int"
      }));
      String writeCharArrayBody =
        "{" +
        "  CharBuffer cb = CharBuffer.wrap($1, $2, $3);" +
        "  write(cb);" +
        "}";
      // This wrap takes an offset and a length, e.g. offset 2 and length 3 cover chars 2 to 4.
      // write(cb) resolves to the rewritten write(CharBuffer), so these chars also pass through
      // the manager.
      writeCharArr.setBody(writeCharArrayBody);
    } catch (NotFoundException e) {
      // method not declared in this class, nothing to redirect
    }
    
    // write(String, int, int)
    try {
      CtMethod writeString = ctClass.getDeclaredMethod("write", pool.get(new String[] {
        String.class.getName(),
        "int",
        "int"
      }));
      String writeStringBody =
        "{" +
        "  CharBuffer cb = CharBuffer.wrap($1, $2, $2 + $3);" +
        "  write(cb);" +
        "}";
      // The CharSequence form of wrap takes start and end indexes, so $2 + $3 turns offset and
      // length into an end: offset 2 and length 3 give end 5, covering chars 2 to 4.
      writeString.setBody(writeStringBody);
    } catch (NotFoundException e) {
      // method not declared in this class, nothing to redirect
    }
  }
}
