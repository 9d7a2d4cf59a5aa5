/*
 * Rewrites a servlet output class with Javassist so that the bytes, chars, arrays, strings and
 * streams written through its patched methods can first pass through an InjectionManager. It adds
 * a private manager field, a setter for that field and the RebelOutputStream interface. It then
 * patches the write paths in two ways. Array, stream and string writers get a prologue that may
 * swap their arguments. The single-value writers are copied under a prefixed name and given a new
 * body that can emit several values. Until the setter is called the field is null, and each
 * patched method writes exactly what it would have written before.
 */
package com.talnolio.xrebel.reqint.weblogic;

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

import java.io.InputStream;

public final class ChunkOutputWrapperCBP extends AbstractBytecodeTransformer {

  @Override
  public void process(final ClassPool cp, ClassLoader cl, final CtClass cc) throws CannotCompileException, NotFoundException {
    cp.importPackage("com.talnolio.xrebel.sdk.http");

    // The field starts null, and every injected snippet below tests it first, so an instance
    // passes its output through unchanged until __xr__setInjectionManager is called.
    cc.addField(CtField.make("private InjectionManager __xr__injectionManager = null;", cc));

    cc.addMethod(CtMethod.make("public void __xr__setInjectionManager(InjectionManager injection) {" +
        "  __xr__injectionManager = injection;" +
        "}", cc));

    // Adding RebelOutputStream lets callers cast an instance of the rewritten class and reach the
    // setter added just above.
    cc.addInterface(cp.get(RebelOutputStream.class.getName()));

    // writeStream is required: if it is missing, NotFoundException propagates out of process,
    // unlike the optional methods wrapped in try blocks below.
    CtMethod writeStreamMethod = cc.getDeclaredMethod("writeStream", cp.get(new String[] {InputStream.class.getName(), "int"}));
    // The incoming stream is wrapped by getProxy and passed to write. If write returns null, the
    // original $1 stays in place, so the proxy is not used for the real write.
    writeStreamMethod.insertBefore(
        "{" +
            "  if (__xr__injectionManager != null) {" +
            "    java.io.InputStream __out = __xr__injectionManager.write(__xr__injectionManager.getProxy($1));" +
            "    if (__out != null) {" +
            "      $1 = __out;" +
            "    }" +
            "  }" +
            "}"
        );

    // writeByte is optional. When it is absent, the NotFoundException is swallowed and the class
    // gets no hook for it.
    try {
      CtMethod origMethod = cc.getDeclaredMethod("writeByte", cp.get(new String[] {"int"}));
      String m2 = JavassistNames.withXRebelPrefix(origMethod.getName());
      // The original body is kept under the prefixed name so the new body can still call it. The
      // copy must be added before setBody, or the calls to m2 would not compile.
      cc.addMethod(CtNewMethod.copy(origMethod, m2, cc, null));
      // If the manager returns an array, each element is written through the copy instead of $1.
      // For example, a three-byte result causes three calls to the original. A null result, or no
      // manager at all, writes $1 once.
      origMethod.setBody(
          "{" +
              "  if (__xr__injectionManager != null) {" +
              "    byte[] b = __xr__injectionManager.write($1);" +
              "    if (b != null) {" +
              "      for (int i = 0; i < b.length; i++) {" +
              "        " + m2 + "((int)b[i]);" +
              "      }" +
              "    } else {" +
              "      " + m2 + "($$);" +
              "    }" +
              "  } else {" +
              "    " + m2 + "($$);" +
              "  }" +
              "}"
      );
    } catch (NotFoundException e) {
    }

    // Here write(int) is treated as a character: writeChar returns a char array, and each char is
    // cast to int and written through the copied original.
    CtMethod origMethod = cc.getDeclaredMethod("write", cp.get(new String[] {"int"}));
    String m2 = JavassistNames.withXRebelPrefix(origMethod.getName());
    cc.addMethod(CtNewMethod.copy(origMethod, m2, cc, null));
    origMethod.setBody(
        "{" +
            "  if (__xr__injectionManager != null) {" +
            "    char[] b = __xr__injectionManager.writeChar($1);" +
            "    if (b != null) {" +
            "      for (int i = 0; i < b.length; i++) {" +
            "        " + m2 + "((int)b[i]);" +
            "      }" +
            "    } else {" +
            "      " + m2 + "($$);" +
            "    }" +
            "  } else {" +
            "    " + m2 + "($$);" +
            "  }" +
            "}"
    );

    // A non-null replacement array takes over all three arguments, and the range is reset to cover
    // all of it. For example, a caller's offset 10 and length 5 become 0 and b.length.
    cc.getDeclaredMethod("write", cp.get(new String[] {byte[].class.getName(), "int", "int"}))
      .insertBefore(
        "{" +
            "  if (__xr__injectionManager != null) {" +
            "    byte[] b = __xr__injectionManager.write($$);" +
            "    if (b != null) {" +
            "      $1 = b;" +
            "      $2 = 0;" +
            "      $3 = b.length;" +
            "    }" +
            "  }" +
            "}"
    );

    try {
      cc.getDeclaredMethod("write", cp.get(new String[] {char[].class.getName(), "int", "int"}))
        .insertBefore(
          "{" +
              "  if (__xr__injectionManager != null) {" +
              "    char[] b = __xr__injectionManager.write($$);" +
              "    if (b != null) {" +
              "      $1 = b;" +
              "      $2 = 0;" +
              "      $3 = b.length;" +
              "    }" +
              "  }" +
              "}"
      );
    } catch (NotFoundException e) {
    }

    // The single-argument char[] overload is passed to the three-argument manager call with the
    // full range, 0 to $1.length.
    try {
      cc.getDeclaredMethod("write", cp.get(new String[] {char[].class.getName()}))
        .insertBefore(
          "{" +
              "  if (__xr__injectionManager != null) {" +
              "    char[] b = __xr__injectionManager.write($1, 0, $1.length);" +
              "    if (b != null) {" +
              "      $1 = b;" +
              "    }" +
              "  }" +
              "}"
      );
    } catch (NotFoundException e) {
    }

    try {
      // For print(String), the range end passed to the manager is the string's length(), and a
      // non-null result replaces the string before the original body prints it.
      cc.getDeclaredMethod("print", cp.get(new String[] {String.class.getName()}))
        .insertBefore(
          "{" +
              "  if (__xr__injectionManager != null) {" +
              "    String b = __xr__injectionManager.write($1, 0, $1.length());" +
              "    if (b != null) {" +
              "      $1 = b;" +
              "    }" +
              "  }" +
              "}"
      );
    } catch (NotFoundException e) {
    }
  }

}
