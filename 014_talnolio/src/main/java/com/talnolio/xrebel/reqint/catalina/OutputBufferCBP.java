/*
 * Applies the same Javassist rewrite to a buffer class that has more write entry points: a
 * RebelOutputStream interface, a null-initialised InjectionManager field, and a setter added in
 * instrument. process does the imports, the interface and the field, then instrument changes the
 * write paths. In every one, a null manager or a null manager result keeps the original behaviour.
 * The field is added first because the setter and the bodies compiled in instrument refer to it by
 * name.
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
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.http.RebelOutputStream;
import com.talnolio.xrebel.sdk.http.InjectionManager;
import com.talnolio.xrebel.util.JavassistUtil;
import com.talnolio.xrebel.JavassistNames;

/**
 * Instruments the write and writeByte methods so that output passes through an InjectionManager.
 */
public final class OutputBufferCBP extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Transforms");

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass clazz) throws CannotCompileException, NotFoundException {

    cp.importPackage("java.io");
    JavassistUtil.importUsedPackage(cp, clazz);
    cp.importPackage(InjectionManager.class.getPackage().getName());

    // Implement interface
    clazz.addInterface(cp.get(RebelOutputStream.class.getName()));

    // Injection manager field
    CtField injectionManagerField = CtField.make("private InjectionManager __xr__injectionManager = null;", clazz);
    clazz.addField(injectionManagerField);

    instrument(cp, clazz);
  }

  /**
   * Single-value methods are handled by copying the original under a prefixed name and replacing
   * its body. Ranged writes keep their body and get argument-swapping code inserted in front.
   */
  private void instrument(ClassPool cp, CtClass clazz) throws CannotCompileException, NotFoundException {

    // InjectionManager setter
    CtMethod injectionManagerSetter = CtMethod.make("public void __xr__setInjectionManager(InjectionManager injection) {" +
        "  __xr__injectionManager = injection;" +
        "}", clazz);
    clazz.addMethod(injectionManagerSetter);

    {
      // Intercept write(int)
      CtMethod write = clazz.getDeclaredMethod("write", new CtClass[]{cp.get("int")});

      // Rename method
      CtMethod copied = CtNewMethod.copy(write, JavassistNames.withXRebelPrefix(write.getName()), clazz, null);
      // The copy is added to the class before setBody, since the new body calls it by name and
      // Javassist compiles that call against the class.
      clazz.addMethod(copied);

      // Wrap with our code:
      write.setBody(""
          + "{"
          + "  if (__xr__injectionManager != null) {"
          + "    char[] b = __xr__injectionManager.writeChar($1);"
          + "    if (b != null) {"
          + "      for (int i = 0; i < b.length; i++) {"
          + "        " + copied.getName() + "((char)b[i]);"
          + "      }"
          + "      return;"
          + "     }"
          + "  }"
          + "  " + copied.getName() + "($$);"
          + "}"
      );
    }

    {
      // Intercept writeByte(int)
      CtMethod write = clazz.getDeclaredMethod("writeByte", new CtClass[]{cp.get("int")});

      // Rename method
      CtMethod copied = CtNewMethod.copy(write, JavassistNames.withXRebelPrefix(write.getName()), clazz, null);
      // writeByte takes the byte array returned by the manager's write for the int value and
      // forwards each element to the copy as a separate call. For example, a 3-byte result becomes
      // three calls and the original value is not written.
      clazz.addMethod(copied);

      // Wrap with our code:
      write.setBody(""
          + "{"
          + "  if (__xr__injectionManager != null) {"
          + "    byte[] b = __xr__injectionManager.write($1);"
          + "    if (b != null) {"
          + "      for (int i = 0; i < b.length; i++) {"
          + "        " + copied.getName() + "(b[i]);"
          + "      }"
          + "      return;"
          + "     }"
          + "  }"
          + "  " + copied.getName() + "($$);"
          + "}"
      );
    }

    {
      // Intercept write(byte[], int, int)
      CtMethod write = clazz.getDeclaredMethod("write", new CtClass[]{
          cp.get(byte[].class.getName()),
          cp.get("int"),
          cp.get("int")
      });
      // A non-null replacement array takes the place of buffer, offset and length before the
      // original body runs.
      write.insertBefore(""
          + "{"
          + "  if (__xr__injectionManager != null) {"
          + "    byte[] b = __xr__injectionManager.write($$);"
          + "    if (b != null) {"
          + "      $1 = b;"
          + "      $2 = 0;"
          + "      $3 = b.length;"
          + "    }"
          + "  }"
          + "}"
      );
    }

    {
      // Intercept write(char[], int, int)
      CtMethod write = clazz.getDeclaredMethod("write", new CtClass[]{
          cp.get(char[].class.getName()),
          cp.get("int"),
          cp.get("int")
      });
      // This is the same parameter swap as for the byte range: a replacement char array is written
      // from index 0 to its full length.
      write.insertBefore(""
          + "{"
          + "  if (__xr__injectionManager != null) {"
          + "    char[] b = __xr__injectionManager.write($$);"
          + "    if (b != null) {"
          + "      $1 = b;"
          + "      $2 = 0;"
          + "      $3 = b.length;"
          + "    }"
          + "  }"
          + "}"
      );
    }

    {
      // Intercept write(String, int, int)
      CtMethod write = clazz.getDeclaredMethod("write", new CtClass[]{
          cp.get(String.class.getName()),
          cp.get("int"),
          cp.get("int")
      });
      // For strings the new length comes from length(). For example, write(s, 2, 4) with a 10-char
      // replacement proceeds as write(b, 0, 10).
      write.insertBefore(""
          + "{"
          + "  if (__xr__injectionManager != null) {"
          + "    String b = __xr__injectionManager.write($$);"
          + "    if (b != null) {"
          + "      $1 = b;"
          + "      $2 = 0;"
          + "      $3 = b.length();"
          + "    }"
          + "  }"
          + "}"
      );
    }

    // write(String) is optional
    try {
      // getDeclaredMethod throws NotFoundException when the class lacks write(String). That case
      // is only logged, and the earlier rewrites still stand.
      CtMethod write = clazz.getDeclaredMethod("write", new CtClass[]{
          cp.get(String.class.getName())
      });
      // The whole string is offered as offset 0 and its length. Only the string itself is
      // replaced, since this overload has no range to adjust.
      write.insertBefore(""
          + "{"
          + "  if (__xr__injectionManager != null) {"
          + "    String b = __xr__injectionManager.write($1, 0, $1.length());"
          + "    if (b != null) {"
          + "      $1 = b;"
          + "    }"
          + "  }"
          + "}"
      );
    } catch (NotFoundException e) {
      log.info("write(String) method not found in {}", clazz.getName());
    }
  }
}
