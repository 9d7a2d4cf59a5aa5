/*
 * Callback that PreferenceStore.applyVisitor hands the live map while holding the lock; the store
 * saves the map after visit. The helpers convert with the store's charset and map null to null.
 */
package com.talnolio.xrebel;

import java.util.Map;

public abstract class PreferenceVisitor {

  public abstract void visit(Map<String, byte[]> preferencesMap);

  protected static String bytesToString(byte[] bytes) {
    return bytes != null ? new String(bytes, PreferenceStore.CHARSET) : null;
  }

  protected static byte[] stringToBytes(String string) {
    return string != null ? string.getBytes(PreferenceStore.CHARSET) : null;
  }
}
