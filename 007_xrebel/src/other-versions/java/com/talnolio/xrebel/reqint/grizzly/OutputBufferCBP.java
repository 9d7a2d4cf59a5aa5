/*
 * Instruments an output buffer class so response content can be rewritten before it is written. It
 * adds an injection manager field with its setter, a heap memory manager field with its setter,
 * and the RebelOutputStream interface. It then patches the single-char and single-byte writers,
 * plus the String, byte[], char[] and Buffer write methods, so their data passes through the
 * injection manager first. While the manager is null, every patched method behaves as before. The
 * Buffer path also relies on the memory manager having been set.
 */
package com.talnolio.xrebel.reqint.grizzly;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.http.RebelOutputStream;
import com.talnolio.xrebel.JavassistNames;

public class OutputBufferCBP extends AbstractBytecodeTransformer {

  @Override
  public void process(ClassPool classPool, ClassLoader cl, CtClass ctClass) throws CannotCompileException, NotFoundException {
    classPool.importPackage(RebelOutputStream.class.getPackage().getName());
    // These imports let the generated source name the injection and memory manager types by their
    // simple names.
    classPool.importPackage("org.glassfish.grizzly.memory");

    ctClass.addField(CtField.make("private InjectionManager __xr__injectionManager = null;", ctClass));
    ctClass.addMethod(CtMethod.make("public void __xr__setInjectionManager(InjectionManager injection) {" +
        "  IS_BLOCKING = true;" +
        "  __xr__injectionManager = injection;" +
        "}", ctClass));

    ctClass.addInterface(classPool.get(RebelOutputStream.class.getName()));

    ctClass.addField(CtField.make("private HeapMemoryManager __xr__mm = null;", ctClass));

    CtClass[] paramTypes = { classPool.get("org.glassfish.grizzly.memory.HeapMemoryManager") };
    try {
      // Any existing declaration is removed first so the real setter cannot clash with one already
      // declared, such as the empty stub ResponseCBP adds to OutputBuffer.
      ctClass.removeMethod(ctClass.getDeclaredMethod("__xr__setMemoryManager", paramTypes));
    } catch (NotFoundException e) {
      // Not declared yet, nothing to remove.
    }
    ctClass.addMethod(CtMethod.make("public void __xr__setMemoryManager(HeapMemoryManager mm) {" +
        "  __xr__mm = mm;" +
        "}", ctClass));

    CtClass[] paramType = { classPool.get("int") };
    CtMethod writeChar = ctClass.getDeclaredMethod("writeChar", paramType);
    CtMethod copiedWriteChar = JavassistNames.copyMethod(writeChar);
    // When the manager returns a char array, each char is written through the copied original and
    // the given char is dropped. A null result falls through to the original with the unchanged
    // argument.
    writeChar.setBody("{" +
        "  if (__xr__injectionManager != null) {" +
        "    char[] b = __xr__injectionManager.writeChar($1);" +
        "    if (b != null) {" +
        "      for (int i = 0; i < b.length; i++) {" +
        "        " + copiedWriteChar.getName() + "(b[i]);" +
        "      }" +
        "      return; " +
        "    }" +
        "  } " +
        "  " + copiedWriteChar.getName() + "($$);" +
        "}"
    );

    CtClass[] paramType2 = { classPool.get("int") };
    CtMethod writeByte = ctClass.getDeclaredMethod("writeByte", paramType2);
    CtMethod copiedWriteByte = JavassistNames.copyMethod(writeByte);
    // Bytes follow the same scheme: a non-null array from write($1) replaces the single byte. For
    // example, one byte turned into three bytes gives three calls to the copied writer.
    writeByte.setBody("{" +
        "  if (__xr__injectionManager != null) {" +
        "    byte[] b = __xr__injectionManager.write($1);" +
        "    if (b != null) {" +
        "      for (int i = 0; i < b.length; i++) {" +
        "        " + copiedWriteByte.getName() + "(b[i]);" +
        "      }" +
        "      return; " +
        "    }" +
        "  } " +
        "  " + copiedWriteByte.getName() + "($$);" +
        "}"
    );

    CtClass[] paramTypeBufferWriteString = { classPool.get(String.class.getName()), classPool.get("int"), classPool.get("int") };
    CtMethod writeString = ctClass.getDeclaredMethod("write", paramTypeBufferWriteString);
    String codeWriteString = "{" +
        "  if (__xr__injectionManager != null) {" +
        "    String newOutput = __xr__injectionManager.write($$);" +
        "    if (newOutput != null) {" +
        "      $1 = newOutput;" +
        "      $2 = 0;" +
        "      $3 = newOutput.length();" +
        "    }" +
        "  }" +
        "}";
    // Replacing $1, $2 and $3 before the original body runs makes the method write the whole
    // replacement string, from offset 0 to its length, instead of the caller's slice.
    writeString.insertBefore(codeWriteString);

    CtClass[] paramTypeBufferWriteBytes = { classPool.get(byte[].class.getName()), classPool.get("int"), classPool.get("int") };
    CtMethod writeBytes = ctClass.getDeclaredMethod("write", paramTypeBufferWriteBytes);
    String codeWriteBytes = "{" +
        "  if (__xr__injectionManager != null) {" +
        "    byte[] newOutput = __xr__injectionManager.write($$);" +
        "    if (newOutput != null) {" +
        "      $1 = newOutput;" +
        "      $2 = 0;" +
        "      $3 = newOutput.length;" +
        "    }" +
        "  }" +
        "}";
    writeBytes.insertBefore(codeWriteBytes);

    CtClass[] paramTypeBufferWriteChars = { classPool.get(char[].class.getName()), classPool.get("int"), classPool.get("int") };
    CtMethod writeChars = ctClass.getDeclaredMethod("write", paramTypeBufferWriteChars);
    String codeWriteChars = "{" +
        "  if (__xr__injectionManager != null) {" +
        "    char[] newOutput = __xr__injectionManager.write($$);" +
        "    if (newOutput != null) {" +
        "      $1 = newOutput;" +
        "      $2 = 0;" +
        "      $3 = newOutput.length;" +
        "    }" +
        "  }" +
        "}";
    writeChars.insertBefore(codeWriteChars);

    CtClass[] paramTypeBufferWrite = {classPool.get("org.glassfish.grizzly.Buffer") };
    CtMethod write = ctClass.getDeclaredMethod("writeBuffer", paramTypeBufferWrite);
    // The remaining bytes are read into an array and the position is restored, so a Buffer that is
    // not replaced passes on unchanged. A replacement disposes the old Buffer and wraps the new
    // bytes with __xr__mm.
    String writeCode =
        "{" +
          "  if (__xr__injectionManager != null) {" +
          "    int pos = $1.position();" +
          "    byte[] data = new byte[$1.remaining()];" +
          "    $1.get(data);" +
          "    $1.position(pos);" +
          "    byte[] newData = __xr__injectionManager.write(data);" +
          "    if (newData != null) {" +
          "      $1.dispose();" +
          "      $1 = __xr__mm.wrap(newData);" +
          "    }" +
          "  }" +
          "}";
    write.insertBefore(writeCode);
  }
}
