/*
 * Makes a servlet output stream class implement RebelOutputStream, with a private InjectionManager
 * field and a setter. When the class declares a field named co, the setter only forwards the
 * manager to that object and the write methods are left untouched. In that case any filtering
 * happens in the delegate. Otherwise the class gets its own setter and patched versions of
 * writeStream, write(int) and write(byte[], int, int).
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

public final class ServletOutputStreamImplCBP extends AbstractBytecodeTransformer {
  @Override
  public void process(final ClassPool cp, ClassLoader cl, final CtClass cc)
    throws NotFoundException, CannotCompileException
  {

    cp.importPackage("com.talnolio.xrebel.sdk.http")
;
    // The interface and the field are added in both cases, before the branch. The delegating
    // setter never assigns this field.
    cc.addInterface(cp.get(RebelOutputStream.class.getName()));
    cc.addField(CtField.make("private InjectionManager __xr__injectionManager = null;", cc));

    try {
      // A declared co field selects delegation and returns early. Without it, the
      // NotFoundException falls through to full support.
      addInjectionManagerDelegate(cc.getDeclaredField("co"), cc);
      return;
    } catch (NotFoundException e) {
    }

    addInjectionManagerSupport(cp, cc);
  }

  /**
   * The delegate is cast to RebelOutputStream at call time, so the co object must itself have been
   * given that interface, or a ClassCastException follows.
   */
  private void addInjectionManagerDelegate(CtField delegate, CtClass cc) throws CannotCompileException, NotFoundException {
    cc.addMethod(CtMethod.make("public void __xr__setInjectionManager(InjectionManager injection) { " +
        "  RebelOutputStream jrCo = (RebelOutputStream) " + delegate.getName() + "; " +
        "  jrCo.__xr__setInjectionManager(injection); " +
        "}", cc));
  }

  private void addInjectionManagerSupport(final ClassPool cp, final CtClass cc) throws CannotCompileException, NotFoundException {
    cc.addMethod(CtMethod.make("public void __xr__setInjectionManager(InjectionManager injection) {" +
        "  __xr__injectionManager = injection;" +
        "}", cc));

    // Here writeStream only replaces the stream with the manager's proxy. No write call on the
    // manager is made for streams.
    cc.getDeclaredMethod("writeStream", cp.get(new String[] {InputStream.class.getName(), "int"}))
        .insertBefore(
            "{" +
                "  if (__xr__injectionManager != null) {" +
                "    $1 = __xr__injectionManager.getProxy($1);" +
                "  }" +
                "}"
    );

    CtMethod origMethod = cc.getDeclaredMethod("write", cp.get(new String[] {"int"}));
    String m2 = JavassistNames.withXRebelPrefix(origMethod.getName());
    cc.addMethod(CtNewMethod.copy(origMethod, m2, cc, null));
    // With a manager set, a non-null array is written byte by byte through the copy, and a null
    // result writes nothing for $1. With no manager, the original runs with $1.
    origMethod.setBody(
        "{" +
            "  if (__xr__injectionManager != null) {" +
            "    byte[] b = __xr__injectionManager.write($1);" +
            "    if (b != null) {" +
            "      for (int i = 0; i < b.length; i++) {" +
            "        " + m2 + "((int)b[i]);" +
            "      }" +
            "    }" +
            "  } else {" +
            "    " + m2 + "($$);" +
            "  }" +
            "}"
    );

    // A non-null array from the manager replaces the arguments, with offset 0 and its full length,
    // before the original body runs.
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
  }
}
