/*
 * Rewrites an output stream class with Javassist so that what is written through it can first be
 * handed to an InjectionManager. The class gains the RebelOutputStream interface, a manager field
 * that starts null, and a setter. Until the setter receives a non-null manager, each rewritten
 * method behaves as before. The single-value and whole-array writes get new bodies that call a
 * copy of the original method, while the offset/length write only gets code placed in front of it
 * that may swap its arguments.
 */
package com.talnolio.xrebel.reqint.catalina;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.http.RebelOutputStream;
import com.talnolio.xrebel.sdk.http.InjectionManager;
import com.talnolio.xrebel.util.JavassistUtil;
import com.talnolio.xrebel.JavassistNames;

public final class CoyoteOutputStreamCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass clazz) throws CannotCompileException, NotFoundException {

    // These imports let the source strings below name InjectionManager and java.io types without
    // qualifying them.
    cp.importPackage("java.io");
    JavassistUtil.importUsedPackage(cp, clazz);
    cp.importPackage(InjectionManager.class.getPackage().getName());

    // Implement interface
    clazz.addInterface(cp.get(RebelOutputStream.class.getName()));

    // Injection manager field
    CtField injectionManagerField = CtField.make("private InjectionManager __xr__injectionManager = null;", clazz);
    clazz.addField(injectionManagerField);

    // InjectionManager setter
    CtMethod injectionManagerSetter = CtMethod.make("public void __xr__setInjectionManager(InjectionManager injection) {" +
          "  __xr__injectionManager = injection;" +
          "}", clazz);
    // In the blocks below, write(int) passes its value to writeChar and, if a char array comes
    // back, writes each char through the copied method instead. write(byte[]) sends one
    // replacement array in a single call. A null result from the manager falls through to the copy
    // with the original arguments.
    clazz.addMethod(injectionManagerSetter);


    {
      // Intercept write(int)
      CtMethod write = clazz.getDeclaredMethod("write", new CtClass[]{cp.get("int")});

      // Rename method
      CtMethod copied = JavassistNames.copyMethod(write);

      // Wrap with our code:
      write.setBody(""
          + "{"
          + "  if (__xr__injectionManager != null) {"
          + "    char[] b = __xr__injectionManager.writeChar($1);"
          + "    if (b != null) {"
          + "      for (int i = 0; i < b.length; i++) {"
          + "        " + copied.getName() + "((char) b[i]);"
          + "      }"
          + "      return;"
          + "     }"
          + "  }"
          + "  " + copied.getName() + "($$);"
          + "}"
      );
    }

    {
      // Intercept write(byte[])
      CtMethod write = clazz.getDeclaredMethod("write", new CtClass[]{cp.get(byte[].class.getName())});

      // Rename method
      CtMethod copied = JavassistNames.copyMethod(write);

      // Wrap with our code:
      write.setBody(""
          + "{"
          + "  if (__xr__injectionManager != null) {"
          + "    byte[] b = __xr__injectionManager.write($1);"
          + "    if (b != null) {"
          + "      " + copied.getName() + "(b);"
          + "      return;"
          + "     }"
          + "  }"
          + "  " + copied.getName() + "($$);"
          + "}"
      );
    }

    // Intercept write(byte[], int, int)
    CtMethod write = clazz.getDeclaredMethod("write", new CtClass[] {
        cp.get(byte[].class.getName()),
        cp.get("int"),
        cp.get("int")
    });
    // insertBefore runs ahead of the original body, so reassigning the parameters redirects it.
    // For write(buf, 5, 10), a returned 20-byte array makes the body write all of it with offset 0
    // and length 20. A null return leaves 5 and 10 untouched.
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
}
