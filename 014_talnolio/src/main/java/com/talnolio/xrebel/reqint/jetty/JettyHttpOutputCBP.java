/*
 * Lets the response output stream pass written bytes through an injection manager before they are
 * sent. process makes the class a RebelOutputStream with a settable __xr__injectionManager field,
 * and instrumentOutputMethods then hooks the write paths. When channelWrite(ByteBuffer, boolean,
 * Callback) exists, only channelWrite and close are hooked. Otherwise every write overload and
 * sendContent variant that exists gets a prologue that replaces its argument with the manager's
 * result. Until a non-null manager is set, the hooks that consult the manager leave their
 * arguments alone.
 */
package com.talnolio.xrebel.reqint.jetty;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.http.RebelOutputStream;

public class JettyHttpOutputCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool classPool, final ClassLoader loader, final CtClass cc) throws NotFoundException, CannotCompileException {
    classPool.importPackage("com.talnolio.xrebel.sdk.http");
    cc.addInterface(classPool.get(RebelOutputStream.class.getName()));
    cc.addField(CtField.make("protected InjectionManager __xr__injectionManager = null;", cc));
    instrumentOutputMethods(classPool, cc);
  }

  private void instrumentOutputMethods(final ClassPool classPool, final CtClass cc) throws CannotCompileException, NotFoundException {
    // The setter is the only added way to fill the field, so the hooks stay inert until something
    // calls it.
    cc.addMethod(CtMethod.make("public void __xr__setInjectionManager(InjectionManager injection) { " +
                               " __xr__injectionManager = injection;" +
                               "}", cc));

    /* Where channelWrite exists, output is intercepted there */
    try {
      // The thread-local marks that the manager's write is running on this thread. While it is
      // set, the close hook returns at once, so any close reached on that thread during the
      // manager's write is skipped.
      cc.addField(CtField.make("private static final ThreadLocal __xr__invoking = new ThreadLocal();", cc));
      // $1 is the outgoing ByteBuffer, and the manager's return value is written in its place. The
      // finally clears the flag even if the manager throws.
      cc.getDeclaredMethod("channelWrite", classPool.get(new String[] {
                             java.nio.ByteBuffer.class.getName(),
                             boolean.class.getName(),
                             "org.eclipse.jetty.util.Callback"
                          }))
      .insertBefore("if (__xr__injectionManager != null) {" +
                    "  try {" +
                    "    __xr__invoking.set(Boolean.TRUE);" +
                    "    $1 = __xr__injectionManager.write($1); " +
                    "  } finally {" +
                    "    __xr__invoking.set(null);" +
                    "  }" +
                    "}");
      // If close is missing, its NotFoundException lands in the same catch below, and the
      // write-method fallback then runs as well.
      cc.getDeclaredMethod("close").insertBefore("if (__xr__invoking.get() != null) {" +
                                                 "  return;" +
                                                 "}");
      // Returning here leaves the write overloads and sendContent untouched on the channelWrite
      // path.
      return;
    }
    catch (NotFoundException n) {
      // channelWrite not found, fall back to the write methods
    }

    // This overload is required, because a missing write(int) throws out of process. It forwards
    // the single byte and returns, so write(65) becomes write(new byte[] {65}, 0, 1) and reaches
    // the manager only through that overload's hook.
    cc.getDeclaredMethod("write", classPool.get(new String[] {
                           int.class.getName()
                        }))
    .insertBefore("{ write(new byte[] { $1 }, 0, 1); if (true) { return; } }");

    // The whole array goes to the manager; a null result keeps the caller's bytes.
    try {
      cc.getDeclaredMethod("write", classPool.get(new String[] {
                             byte[].class.getName()
                          })).insertBefore(
                            "{" +
                            "  if (__xr__injectionManager != null) {" +
                            "    byte[] b = __xr__injectionManager.write($1, 0, $1.length);" +
                            "    if (b != null) {" +
                            "      $1 = b;" +
                            "    }" +
                            "  }" +
                            "}");
    }
    catch (NotFoundException n) {
      // not found
    }

    // Also required. $$ passes the array, offset and length. When the manager returns an array,
    // offset and length are reset to cover it, so write(buf, 10, 5) with a returned 8-byte array
    // becomes write(b, 0, 8).
    cc.getDeclaredMethod("write", classPool.get(new String[] {
                           byte[].class.getName(),
                           int.class.getName(),
                           int.class.getName()
                        }))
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
      "}");

    // Shared by write(ByteBuffer) and the one-argument sendContent hooks. Unlike the byte-array
    // hooks, a null result here makes the call return without writing anything.
    final String writeBody = "{" +
                             "  if (__xr__injectionManager != null) {" +
                             "    $1 = __xr__injectionManager.write($1); " +
                             "    if ($1 == null) return; " +
                             "  }" +
                             "}";

    try {
      cc.getDeclaredMethod("write", classPool.get(new String[] {
                             java.nio.ByteBuffer.class.getName()
                          })).insertBefore(writeBody);
    }
    catch (NotFoundException n) {
      // not found
    }

    // Each content type is tried both with and without a trailing Callback, and any combination
    // the class lacks is skipped.
    for (final String s : new String[] {
      java.nio.ByteBuffer.class.getName(),
      java.io.InputStream.class.getName(),
      java.nio.channels.ReadableByteChannel.class.getName() }) {
      try {
        cc.getDeclaredMethod("sendContent", classPool.get(new String[] {
                               s
                            })).insertBefore(writeBody);
      }
      catch (NotFoundException n) {
        // not found
      }
      try {
        // When the manager returns null, the callback is still completed through succeeded()
        // before returning, so a caller waiting on it is not left pending.
        cc.getDeclaredMethod("sendContent", classPool.get(new String[] {
                               s,
                               "org.eclipse.jetty.util.Callback"
                            })).insertBefore("{" +
                                             "  if (__xr__injectionManager != null) {" +
                                             "    $1 = __xr__injectionManager.write($1); " +
                                             "    if ($1 == null) { $2.succeeded(); return; } " +
                                             "  }" +
                                             "}");
      }
      catch (NotFoundException n) {
        // not found
      }
    }
  }
}
