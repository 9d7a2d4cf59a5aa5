/*
 * Helpers that drain an InputStream with commons-io and close it in a finally block, even when
 * reading fails; copyAndClose leaves the Writer open.
 */
package com.talnolio.xrebel.sdk.util;

import com.talnolio.xrebel.bundled.org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

public class IoUtil {

  public static void copyAndClose(InputStream in, Writer out) throws IOException {
    try {
      IOUtils.copy(in, out);
    } finally {
      IOUtils.closeQuietly(in);
    }
  }

  public static byte[] toByteArrayAndClose(InputStream in) throws IOException {
    try {
      return IOUtils.toByteArray(in);
    } finally {
      IOUtils.closeQuietly(in);
    }
  }
}
