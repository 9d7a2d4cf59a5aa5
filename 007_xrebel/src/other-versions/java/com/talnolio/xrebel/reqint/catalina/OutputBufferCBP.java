/*
 * Patches the output buffer class so its byte, char and string write paths consult an optional
 * injection manager that may substitute the data. process adds the RebelOutputStream interface and
 * a manager field that starts as null, then instrumentClass adds the setter and patches
 * write(int), writeByte(int), the three ranged write overloads and, when declared, write(String).
 * Single-value methods are fully replaced and call a copy of the original; ranged ones get a
 * prefix that swaps in the replacement. Each patch leaves data untouched when no manager is set or
 * the manager returns null.
 */
package com.talnolio.xrebel.reqint.catalina;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.http.InjectionManager;
import com.talnolio.xrebel.sdk.http.RebelOutputStream;
import com.talnolio.xrebel.JavassistNames;

/**
 * Instruments the Catalina OutputBuffer to allow intercepting its write operations.
 * In addition the class implements the RebelOutputStream interface so that an InjectionManager can be set
 * to replace the data written to the response.
 */
public final class OutputBufferCBP extends AbstractBytecodeTransformer {
  /**
   * Used only to log that the class declares no write(String).
   */
  private static final Logger logger2 = LoggerFactory.getLogger("Transforms");
  
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    pool.importPackage("java.io");
    pool.importPackage("javax.servlet");
    pool.importPackage(InjectionManager.class.getPackage().getName());
     
    clazz.addInterface(pool.get(RebelOutputStream.class.getName()));
    clazz.addField(CtField.make("private InjectionManager __xr__injectionManager = null;", clazz));
    
    instrumentClass(pool, clazz);
  }

  private void instrumentClass(ClassPool pool, CtClass clazz) throws CannotCompileException, NotFoundException {
    // add setter method
    clazz.addMethod(CtMethod.make("public void __xr__setInjectionManager(InjectionManager injection) {" + 
                                  "  __xr__injectionManager = injection;" + 
                                  "}", clazz));

    // write(int)
    CtMethod method = clazz.getDeclaredMethod("write", pool.get(new String[] { "int" }));
    // The original is copied under a prefixed name before setBody, so the new body can call the
    // unmodified code; copying afterwards would copy the wrapper itself.
    String newMethodName = JavassistNames.withXRebelPrefix(method.getName());
    clazz.addMethod(CtNewMethod.copy(method, newMethodName, clazz, null));

    StringBuilder builder = new StringBuilder();
    builder.append("{");
    builder.append("  if (__xr__injectionManager != null) {");
    // The writeChar reply replaces the single value: each element is passed to the copy, so a
    // reply of length 3 makes three calls and the original argument is dropped.
    builder.append("    char[] b = __xr__injectionManager.writeChar($1);");
    builder.append("    if (b != null) {");
    builder.append("      for (int i = 0; i < b.length; i++) {");
    builder.append("        ").append(newMethodName).append("((char)b[i]);");
    builder.append("      }");
    builder.append("      return; ");
    builder.append("    }");
    builder.append("  } ");
    builder.append("  ").append(newMethodName).append("($$);");
    builder.append("}");   
    
    method.setBody(builder.toString());
    
    // writeByte(int)
    method = clazz.getDeclaredMethod("writeByte", pool.get(new String[] { "int" }));
    // writeByte gets the same treatment with a byte[] reply; passing b[i] widens each byte to int
    // with its sign, so the byte -1 arrives as the int -1.
    newMethodName = JavassistNames.withXRebelPrefix(method.getName());
    clazz.addMethod(CtNewMethod.copy(method, newMethodName, clazz, null));

    builder = new StringBuilder();
    builder.append("{");
    builder.append("  if (__xr__injectionManager != null) {");
    builder.append("    byte[] b = __xr__injectionManager.write($1);");
    builder.append("    if (b != null) {");
    builder.append("      for (int i = 0; i < b.length; i++) {");
    builder.append("        ").append(newMethodName).append("(b[i]);");
    builder.append("      }");
    builder.append("      return; ");
    builder.append("    }");
    builder.append("  } ");
    builder.append("  ").append(newMethodName).append("($$);");
    builder.append("}");
    
    // The three ranged overloads that follow only need a prefix, which reassigns the parameters to
    // the replacement with offset 0 and its full length; a 10-byte reply runs the body as write(b,
    // 0, 10) whatever range the caller passed.
    method.setBody(builder.toString());
    
    // write(byte[], int int)
    clazz.getDeclaredMethod("write", pool.get(new String[] { byte[].class.getName(), "int", "int" })).insertBefore(
       "{" +
       "  if (__xr__injectionManager != null) {" +
       "    byte[] b = __xr__injectionManager.write($$);" +
       "    if (b != null) {" +
       "      $1 = b;" +
       "      $2 = 0;" +
       "      $3 = b.length;" +
       "    }" +
       "  }" +
       "}");
    
    // write(char[], int, int)
    clazz.getDeclaredMethod("write", pool.get(new String[] { char[].class.getName(), "int", "int" })).insertBefore(
       "{" +
       "  if (__xr__injectionManager != null) {" +
       "    char[] b = __xr__injectionManager.write($$);" +
       "    if (b != null) {" +
       "      $1 = b;" +
       "      $2 = 0;" +
       "      $3 = b.length;" +
       "    }" +
       "  }" +
       "}") ;

    // write(String, int, int)
    clazz.getDeclaredMethod("write", pool.get(new String[] { String.class.getName(), "int", "int" })).insertBefore(
       "{" +
       "  if (__xr__injectionManager != null) {" +
       "    String b = __xr__injectionManager.write($$);" +
       "    if (b != null) {" +
       "      $1 = b;" +
       "      $2 = 0;" +
       "      $3 = b.length();" +
       "    }" +
       "  }" +
       "}");
    
    // write(String)
    try {
      // With no range parameters, the whole string is handed to the manager's ranged String method
      // as 0 to length(), and only the string itself is reassigned.
      clazz.getDeclaredMethod("write", pool.get(new String[] { String.class.getName() })).insertBefore(
        "{" +
        "  if (__xr__injectionManager != null) {" +
        "    String b = __xr__injectionManager.write($1, 0, $1.length());" +
        "    if (b != null) {" +
        "      $1 = b;" +
        "    }" +
        "  }" +
        "}");
    } catch (NotFoundException e) {
      // A missing write(String) is only logged; the patches already applied stay in place.
      logger2.info("write(String) method not found in {}", clazz.getName());
    }
  }
}
