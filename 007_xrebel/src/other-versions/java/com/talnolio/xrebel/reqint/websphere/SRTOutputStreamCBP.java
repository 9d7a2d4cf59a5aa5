/*
 * Gives a servlet output stream class an InjectionManager field, a setter and the
 * RebelOutputStream interface, then routes its write methods through the manager once it is set.
 * The single-byte write becomes a wrapper around a renamed copy. The array and string range
 * writers get a prologue that can swap in replacement data. The char[] and String range writers
 * are patched only when the class declares them, while write(int) and write(byte[], int, int) must
 * be present.
 */
package com.talnolio.xrebel.reqint.websphere;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.bytecode.DuplicateMemberException;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.http.RebelOutputStream;
import com.talnolio.xrebel.JavassistNames;

public final class SRTOutputStreamCBP extends AbstractBytecodeTransformer {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws CannotCompileException, NotFoundException {
    cp.importPackage("com.talnolio.xrebel.sdk.http");

    // field already present: class was instrumented before
    try {
      // Returning here, before any other change, keeps a second pass from adding the interface,
      // the setter and the prefixed write copy again.
      cc.addField(CtField.make("private InjectionManager __xr__injectionManager = null;", cc));
    } catch (DuplicateMemberException e) {
      return;
    }

    // The interface is added only after the guard, so a class that was processed before does not
    // receive it twice.
    cc.addInterface(cp.get(RebelOutputStream.class.getName()));

    addInjectionManagerSupport(cp, cc);
  }

  private void addInjectionManagerSupport(final ClassPool cp, final CtClass cc) throws CannotCompileException, NotFoundException {
    cc.addMethod(CtMethod.make("public void __xr__setInjectionManager(InjectionManager injection) {" +
        "  __xr__injectionManager = injection;" +
        "}", cc));


    // If write(int) is missing, NotFoundException propagates out of process.
    CtMethod origMethod = cc.getDeclaredMethod("write", cp.get(new String[] {"int"}));
    String m2 = JavassistNames.withXRebelPrefix(origMethod.getName());
    cc.addMethod(CtNewMethod.copy(origMethod, m2, cc, null));
    // A non-null array from the manager is written element by element through the copy. For
    // example, two bytes cause two calls to the original. A null result, or no manager, writes $1
    // once.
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


    // A replacement array resets the offset to 0 and the length to its full size, so the original
    // body writes all of the replacement and none of the caller's range.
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

    // Char ranges get the same substitution, and a class without this overload simply skips it.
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

    // For strings the length comes from b.length(). For example, a 12-character replacement with a
    // caller's offset 4 and length 3 becomes offset 0 and length 12.
    try {
      cc.getDeclaredMethod("write", cp.get(new String[] {String.class.getName(), "int", "int"}))
          .insertBefore(
              "{" +
                  "  if (__xr__injectionManager != null) {" +
                  "    String b = __xr__injectionManager.write($$);" +
                  "    if (b != null) {" +
                  "      $1 = b;" +
                  "      $2 = 0;" +
                  "      $3 = b.length();" +
                  "    }" +
                  "  }" +
                  "}"
      );
    } catch (NotFoundException e) {
    }
  }
}
