/*
 * Base class for operations passed to FileStore.runTransaction, which applies them to the live map
 * while holding the file lock; its helpers convert between strings and UTF-8 bytes, passing null
 * through.
 */
package com.talnolio.xrebel.plugin.store;

import java.util.Map;

public abstract class StoreTransaction {

  public abstract void execute(Map<String, byte[]> data);

  protected static String toStr(byte[] array) {
    return array != null ? new String(array, FileStore.STORE_ENCODING) : null;
  }

  protected static byte[] toArr(String str) {
    return str != null ? str.getBytes(FileStore.STORE_ENCODING) : null;
  }
}
