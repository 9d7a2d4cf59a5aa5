/*
 * Instruments Grizzly's OutputBuffer so that an InjectionManager can rewrite response output as it
 * is written. It adds fields and setters for the manager and a memory manager, adds the
 * RebelOutputStream interface, and hooks writeChar, writeByte, the three write(data, int, int)
 * overloads and writeBuffer. Each hook does nothing until a non-null manager is stored. After
 * that, each piece of output goes to the manager first: a non-null result replaces the data, and
 * null keeps the original. The setters are called from the interceptor setter that ResponseCBP
 * injects into Response.
 */
package com.talnolio.xrebel.reqint.grizzly;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.http.RebelOutputStream;
import com.talnolio.xrebel.sdk.http.InjectionManager;
import com.talnolio.xrebel.JavassistNames;

public class OutputBufferCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass)
      throws CannotCompileException, NotFoundException {

    pool.importPackage(RebelOutputStream.class.getPackage().getName());
    pool.importPackage(InjectionManager.class.getPackage().getName());
    pool.importPackage("org.glassfish.grizzly.memory");

    ctClass.addField(CtField.make("private InjectionManager __xr__injectionManager = null;", ctClass));
    // The setter also sets IS_BLOCKING to true on every call, even when the argument is null.
    ctClass.addMethod(CtMethod.make("public void __xr__setInjectionManager(InjectionManager injection) {"
                                  + "  IS_BLOCKING = true;"
                                  + "  __xr__injectionManager = injection;"
                                  + "}", ctClass));


    // With this interface in place, ResponseCBP's injected code can cast the buffer to
    // RebelOutputStream and call __xr__setInjectionManager.
    ctClass.addInterface(pool.get(RebelOutputStream.class.getName()));
    
    // Memory manager used to wrap replaced data in writeBuffer
    ctClass.addField(CtField.make("private WrapperAware __xr__mm = null;", ctClass));
    // ensure method does not exist
    try {
    // ResponseCBP adds an empty __xr__setMemoryManager to this class in the pool so its own
    // injected code compiles. Removing that method first stops addMethod from failing with a
    // duplicate signature. A NotFoundException here just means no placeholder was present.
    ctClass.removeMethod(ctClass.getDeclaredMethod("__xr__setMemoryManager", new CtClass[] {pool.get("org.glassfish.grizzly.memory.WrapperAware")}));
    } catch (NotFoundException nfe) {
    }
    ctClass.addMethod(CtMethod.make("public void __xr__setMemoryManager(WrapperAware mm) {"
                                  + "  __xr__mm = mm;"
                                  + "}", ctClass));

    
    CtMethod outWriteCharMethod = ctClass.getDeclaredMethod("writeChar", pool.get(new String[] { "int" }));
    CtMethod outWriteCharMethodCopy = JavassistNames.copyMethod(outWriteCharMethod);

    // When the manager returns a replacement array, each char goes through the copied original and
    // the method returns. For example, a replacement of {'a','b'} for one char produces two
    // writes. Calling the copy instead of writeChar keeps the replacement chars from being passed
    // back to the manager.
    outWriteCharMethod.setBody("{"
        + "  if (__xr__injectionManager != null) {"
        + "    char[] b = __xr__injectionManager.writeChar($1);"
        + "    if (b != null) {"
        + "      for (int i = 0; i < b.length; i++) {"
        + "        " + outWriteCharMethodCopy.getName() + "(b[i]);"
        + "      }"
        + "      return;"
        + "     }"
        + "  } "
        + "  " + outWriteCharMethodCopy.getName() + "($$);"
        + "}");
    
    CtMethod outWriteByteMethod = ctClass.getDeclaredMethod("writeByte", pool.get(new String[] { "int" }));
    CtMethod outWriteByteMethodCopy = JavassistNames.copyMethod(outWriteByteMethod);

    // Single bytes follow the same scheme through manager.write(int). A null result falls through
    // and writes the original byte.
    outWriteByteMethod.setBody("{"
        + "  if (__xr__injectionManager != null) {"
        + "    byte[] b = __xr__injectionManager.write($1);"
        + "    if (b != null) {"
        + "      for (int i = 0; i < b.length; i++) {"
        + "        " + outWriteByteMethodCopy.getName() + "(b[i]);"
        + "      }"
        + "      return;"
        + "     }"
        + "  } "
        + "  " + outWriteByteMethodCopy.getName() + "($$);"
        + "}");
    
    CtMethod outWriteMethodStr = ctClass.getDeclaredMethod("write", pool.get(new String[] { String.class.getName(),
        CtClass.intType.getName(), CtClass.intType.getName() }));
    // Overwriting the parameters before the original body runs makes that body write the whole
    // replacement: the offset becomes 0 and the length becomes the replacement's length. For
    // example, write(s, 5, 3) with the replacement "xyz12" writes all five chars starting at index
    // 0.
    outWriteMethodStr.insertBefore("{"
        + "  if (__xr__injectionManager != null) {"
        + "    String newOutput = __xr__injectionManager.write($$);"
        // if replacement is null then write the original output
        + "    if (newOutput != null) {" 
        + "      $1 = newOutput;"
        + "      $2 = 0;"
        + "      $3 = newOutput.length();" 
        + "    }" 
        + "  }"
        + "}");
    
    CtMethod outWriteMethodByteArr = ctClass.getDeclaredMethod("write", pool.get(new String[] { byte[].class.getName(),
        CtClass.intType.getName(), CtClass.intType.getName() }));
    // The byte-array overload uses the same parameter swap, with the length taken from the
    // replacement array.
    outWriteMethodByteArr.insertBefore("{"
        + "  if (__xr__injectionManager != null) {"
        + "    byte[] newOutput = __xr__injectionManager.write($$);"
        // if replacement is null then write the original output
        + "    if (newOutput != null) {" 
        + "      $1 = newOutput;"
        + "      $2 = 0;"
        + "      $3 = newOutput.length;" 
        + "    }" 
        + "  }"
        + "}");
    
    CtMethod outWriteMethodCharArr = ctClass.getDeclaredMethod("write", pool.get(new String[] { char[].class.getName(),
        CtClass.intType.getName(), CtClass.intType.getName() }));
    // The char-array overload uses the same parameter swap, so a null replacement leaves the
    // caller's array, offset and length untouched.
    outWriteMethodCharArr.insertBefore("{"
        + "  if (__xr__injectionManager != null) {"
        + "    char[] newOutput = __xr__injectionManager.write($$);"
        // if replacement is null then write the original output
        + "    if (newOutput != null) {" 
        + "      $1 = newOutput;"
        + "      $2 = 0;"
        + "      $3 = newOutput.length;" 
        + "    }" 
        + "  }"
        + "}");

    // Inject into writeBuffer(Buffer buffer)
    CtMethod writeByteBuffer = ctClass.getDeclaredMethod("writeBuffer", new CtClass[] {pool.get("org.glassfish.grizzly.Buffer")});
    // The bytes between position and limit go to the manager. On replacement, the old buffer is disposed and
    // the new data is wrapped by the memory manager, so __xr__mm must already be set.
    writeByteBuffer.insertBefore("{"
        + "  if (__xr__injectionManager != null) {"
        + "    int pos = $1.position();"
        + "    byte[] data = new byte[$1.remaining()];"
        + "    $1.get(data);"
        + "    $1.position(pos);"
        + "    byte[] newData = __xr__injectionManager.write(data);"
        + "    if (newData != null) {" 
        + "      $1.dispose();"
        + "      $1 = __xr__mm.wrap(newData);"
        + "    }" 
        + "  }"
        + "}");


  }

}
