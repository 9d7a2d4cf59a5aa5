/*
 * Rewrites an output stream class at load time so that what is written through it can be swapped
 * for content from an InjectionManager. process makes the class implement RebelOutputStream and
 * adds a manager field with a setter. Nothing changes in what is written until the setter is given
 * a non-null manager. write(int) is kept under a prefixed name and its original body is replaced
 * by a wrapper. The byte-array writes instead get code inserted at their start that may swap the
 * argument array before the body runs.
 */
package com.talnolio.xrebel.reqint.jetty;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.http.RebelOutputStream;
import com.talnolio.xrebel.JavassistNames;

public class Jetty6OutputCBP extends AbstractBytecodeTransformer {

  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws NotFoundException, CannotCompileException {
    classPool.importPackage("com.talnolio.xrebel.sdk.http");
    ctClass.addInterface(classPool.get(RebelOutputStream.class.getName()));
    // The field starts null, so each instrumented write falls through to the unchanged behaviour
    // until __xr__setInjectionManager is called.
    ctClass.addField(CtField.make("protected InjectionManager __xr__injectionManager = null;", ctClass));
    instrumentWriteMethods(classPool, ctClass);
  }

  private void instrumentWriteMethods(ClassPool classPool, CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.addMethod(CtMethod.make("public void __xr__setInjectionManager(InjectionManager injection) {"
        + "  __xr__injectionManager = injection;"
        + "}", ctClass));

    // The original write(int) is copied under the prefixed name before setBody runs. Copying after
    // setBody would copy the wrapper instead, and the wrapper would then call itself.
    CtMethod writeInt = ctClass.getDeclaredMethod("write", classPool.get(new String[] { "int" }));
    String origWriteInt = JavassistNames.withXRebelPrefix(writeInt.getName());
    ctClass.addMethod(CtNewMethod.copy(writeInt, origWriteInt, ctClass, null));
    // When the manager returns a char array for the value, each element goes through the original
    // write(int) and the single original write is skipped. A null result writes the value
    // unchanged.
    writeInt.setBody("{"
        + "  if (__xr__injectionManager != null) {"
        + "    char[] b = __xr__injectionManager.writeChar($1);"
        + "    if (b != null) {"
        + "      for (int i = 0; i < b.length; i++) {"
        + "        " + origWriteInt + "((char)b[i]);"
        + "      }"
        + "      return; "
        + "    }"
        + "  } "
        + "  " + origWriteInt + "($$);"
        + "}");

    try {
      // write(byte[]) is optional. Its NotFoundException is swallowed so that the three-argument
      // overload below is still instrumented.
      CtMethod writeByteArr = ctClass.getDeclaredMethod("write", classPool.get(new String[] { byte[].class.getName() }));
      // Reassigning $1 before the original body runs makes that body write the substituted array.
      // The manager is asked about the whole array, from 0 to its length.
      writeByteArr.insertBefore(""
          + "{"
          + "  if (__xr__injectionManager != null) {"
          + "    byte[] b = __xr__injectionManager.write($1, 0, $1.length);"
          + "    if (b != null) {"
          + "      $1 = b;"
          + "    }"
          + "  }"
          + "}");
    }
    catch(NotFoundException e) {
      // write(byte[]) is not declared by every version
    }
    // This lookup has no guard, so a class without write(byte[], int, int) makes process fail with
    // NotFoundException.
    CtMethod writeByteArr = ctClass.getDeclaredMethod("write", classPool.get(new String[] {byte[].class.getName(), "int", "int" }));
    // On substitution, offset and length are reset because the caller's bounds no longer fit the
    // new array. For example, write(buf, 10, 5) with a 20-byte replacement becomes write(b, 0,
    // 20).
    writeByteArr.insertBefore(""
        + "{"
        + "  if (__xr__injectionManager != null) {"
        + "    byte[] b = __xr__injectionManager.write($$);" // $$ includes $1 which in this case is byte[] and not char[]
        + "    if (b != null) {"
        + "      $1 = b;"
        + "      $2 = 0;"
        + "      $3 = b.length;"
        + "    }"
        + "  }"
        + "}");
  }
}
