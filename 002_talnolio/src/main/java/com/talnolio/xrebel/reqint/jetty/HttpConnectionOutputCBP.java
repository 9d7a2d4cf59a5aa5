/*
 * Rewrites a Jetty output class so that each body passed to its sendContent method goes through an
 * injection manager and can be replaced by what the manager returns. process first adds the
 * manager field and imports the packages that the inserted source names. It then prepends code to
 * sendContent. The two protected hooks let a subclass point both steps at other class and package
 * names.
 */
package com.talnolio.xrebel.reqint.jetty;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.bytecode.DuplicateMemberException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.http.InjectionManager;

public class HttpConnectionOutputCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader classloader, CtClass cc) throws CannotCompileException, NotFoundException {

    addInjectionManagerField(pool);
    pool.importPackage("com.talnolio.xrebel.sdk.util");
    importJettyPackages(pool);

    // The method is looked up by name only, so a class without sendContent makes process throw
    // NotFoundException.
    CtMethod sendContentMethod = cc.getDeclaredMethod("sendContent");

    // Content is read only when the field is set. An HttpContent stream is drained into bytes, and
    // a read failure leaves __xr__origBytes null so write is skipped. A Buffer is copied out with
    // asArray. If write returns null the argument is kept; otherwise it becomes a new
    // ByteArrayBuffer.
    String code  = "{" +
        "  byte[] __xr__origBytes = null;" +
        "  if (__xr__injectionManager != null && $1 instanceof HttpContent) {" +
        "    try {" +
        "      __xr__origBytes = IoUtil.toByteArrayAndClose(((HttpContent)$1).getInputStream());" +
        "    } catch (Exception ignore) {}" +
        "  }" +
        "  else if (__xr__injectionManager != null && $1 instanceof Buffer) {" +
        "    __xr__origBytes = ((Buffer)$1).asArray();" +
        "  }" +
        "  " +
        "  if (__xr__origBytes != null) {" +
        "    byte[] __xr__bytes = __xr__injectionManager.write(__xr__origBytes, 0, __xr__origBytes.length);" +
        "    if (__xr__bytes != null) {" +
        "      $1 = new ByteArrayBuffer(__xr__bytes);" +
        "    }" +
        "  }" +
        "}";

    sendContentMethod.insertBefore(code);
  }

  protected void importJettyPackages(ClassPool pool) {
    pool.importPackage("org.eclipse.jetty.http");
    pool.importPackage("org.eclipse.jetty.io");
  }

  /**
   * The field goes onto HttpOutput looked up in the pool, not onto cc. A DuplicateMemberException
   * from an earlier run is swallowed, so running this again is tolerated.
   */
  protected void addInjectionManagerField(ClassPool pool) throws NotFoundException, CannotCompileException {
    try {
      CtClass cc = pool.get("org.eclipse.jetty.server.HttpOutput");
      CtField f = CtField.make("protected " + InjectionManager.class.getName() + " __xr__injectionManager = null;", cc);
      cc.addField(f);
    } catch (DuplicateMemberException ignored) {}
  }
}
