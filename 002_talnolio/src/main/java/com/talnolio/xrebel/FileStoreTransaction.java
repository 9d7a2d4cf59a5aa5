/*
 * Callback for FileStore.runTransaction, which passes the live entry map under the file lock and
 * commits it afterwards; the helpers convert UTF-8 text and pass null through.
 */
package com.talnolio.xrebel;

import java.util.Map;

public abstract class FileStoreTransaction {

  protected static String bytesToString(byte[] buf) {
    return buf != null ? new String(buf, FileStore.CHARSET) : null;
  }

  protected static byte[] stringToBytes(String s) {
    return s != null ? s.getBytes(FileStore.CHARSET) : null;
  }

  public abstract void apply(Map<String, byte[]> map);
}
