/*
 * Turns a Jetty 6 output stream class into a RebelOutputStream whose writes pass through an
 * injection manager held in a new field. process adds the interface and the field.
 * instrumentWriteMethods then adds a setter and rewrites write(int), write(byte[]) when it is
 * present, and write(byte[],int,int). While the field is null, each rewritten write runs its
 * original logic unchanged.
 */
package com.talnolio.xrebel.reqint.jetty;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeProcessor;
import com.talnolio.xrebel.sdk.http.RebelOutputStream;
import com.talnolio.xrebel.MethodCopier;

public class Jetty6OutputCBP extends AbstractBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader classloader, CtClass cc) throws NotFoundException, CannotCompileException {
    pool.importPackage("com.talnolio.xrebel.sdk.http");
    // make it implement RebelOutputStream
    CtClass outputStreamClass = pool.get(RebelOutputStream.class.getName());
    cc.addInterface(outputStreamClass);
    // add the injection manager field
    CtField field = CtField.make("protected InjectionManager __xr__injectionManager = null;", cc);
    cc.addField(field);
    // modify all write methods to inject xrebel data to response content
    instrumentWriteMethods(pool, cc);
  }

  /**
   * The setter and the copy of write(int) must be added before the new body is compiled, because
   * that body calls the copy by name.
   */
  private void instrumentWriteMethods(ClassPool pool, CtClass cc) throws CannotCompileException, NotFoundException {
    // add so-called setter method to be used for the injection manager
    String setterCode = "public void __xr__setInjectionManager(InjectionManager injection) { " +
        " __xr__injectionManager = injection;" +
        "}";
    CtMethod setterMethod = CtMethod.make(setterCode, cc);
    cc.addMethod(setterMethod);

    // take the original char write() method
    CtMethod charWriteMethod = cc.getDeclaredMethod("write", pool.get(new String[] { CtClass.intType.getName() }));
    String newName = MethodCopier.toCopyName(charWriteMethod.getName());
    // copy it into new method
    CtMethod renamed = CtNewMethod.copy(charWriteMethod, newName, cc, null);
    cc.addMethod(renamed);

    // replace original method body with new code
    StringBuilder builder = new StringBuilder(200);
    builder.append("{");
      builder.append("  if (__xr__injectionManager != null) {");
      // If writeChar returns chars, each one is passed to the copy and the original value is
      // dropped by the early return; for example, a returned array of length 3 gives three copy
      // calls. A null result falls through to a single call with the original argument.
      builder.append("    char[] b = __xr__injectionManager.writeChar($1);");
      builder.append("    if (b != null) {");
      builder.append("      for (int i = 0; i < b.length; i++) {");
      builder.append("        ").append(newName).append("((char)b[i]);").append("      }").append("      return; ");
      builder.append("    }");
      builder.append("  } ");
      builder.append("  ").append(newName).append("($$);");
    builder.append("}");
    charWriteMethod.setBody(builder.toString());

    // The whole array is offered to the manager, and a non-null result replaces the argument
    // before the original body runs.
    String codeByte  = "{" +
        "  if (__xr__injectionManager != null) {" +
        "    byte[] b = __xr__injectionManager.write($1, 0, $1.length);" +
        "    if (b != null) {" +
        "      $1 = b;" +
        "    }" +
        "  }" +
        "}";

    try {
      CtMethod byteWriteMethod = cc.getDeclaredMethod("write", pool.get(new String[] { byte[].class.getName() }));
      byteWriteMethod.insertBefore(codeByte);
    } catch (NotFoundException e) {
      // method is optional, skip it when absent
    }

    // $$ forwards the array, offset and length. On a replacement, the offset becomes 0 and the
    // length becomes the new array's size, so the original body writes all of it.
    String codeArray  = "{" +
        "  if (__xr__injectionManager != null) {" +
        "    byte[] b = __xr__injectionManager.write($$);" +
        "    if (b != null) {" +
        "      $1 = b;" +
        "      $2 = 0;" +
        "      $3 = b.length;" +
        "    }" +
        "  }" +
        "}";

    CtMethod writeMethod = cc.getDeclaredMethod("write", pool.get(new String[] { byte[].class.getName(), "int", "int" }));
    writeMethod.insertBefore(codeArray);
  }
}
