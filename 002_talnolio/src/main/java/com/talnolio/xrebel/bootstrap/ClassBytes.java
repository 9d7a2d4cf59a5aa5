/*
 * Reads a class's bytecode as a resource from the system class loader, turning a name such as
 * a.b.C into a/b/C.class. A missing resource yields null, and an IOException during reading is
 * rethrown as XRebelFatalException.
 */
package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.sdk.XRebelFatalException;
import com.talnolio.xrebel.sdk.util.IoUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class ClassBytes {

  /**
   * Returns null, if byte code is not available
   */
  public static byte[] readClassBytes(Class<?> clazz) {
    String resource = clazz.getName().replace('.', '/') + ".class";
    return readResourceBytes(resource);
  }

  private static byte[] readResourceBytes(String resource) {
    InputStream in = ClassLoader.getSystemResourceAsStream(resource);
    if (in == null) {
      return null;
    }
    try {
      return IoUtil.toByteArrayAndClose(new BufferedInputStream(in));
    } catch (IOException e) {
      throw new XRebelFatalException(e);
    }
  }

}
