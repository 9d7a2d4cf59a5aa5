/*
 * Keeps string and byte preferences in a FileStore backed by a file in the configured metadata
 * directory, named after the runtime's unix name plus .prefs. The string methods wrap the byte
 * methods, encoding and decoding with FileStore.CHARSET, and a null value passes through as null
 * in both directions.
 */
package com.talnolio.xrebel.preferences;

import com.talnolio.xrebel.FileStore;
import com.talnolio.xrebel.FileStoreTransaction;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.XRebelRuntime;

import java.io.File;

@Singleton
public class PreferencesBridge {
  private final FileStore store;

  @Inject
  public PreferencesBridge(RebelConfiguration conf, XRebelRuntime runtime) {
    store = new FileStore(new File(conf.metadataDir, runtime.unixname() + ".prefs"));
  }

  public void putString(String key, String value) {
    put(key, (value == null) ? null : value.getBytes(FileStore.CHARSET));
  }

  public void put(String key, byte[] value) {
    store.put(key, value);
  }

  public String getString(String key) {
    byte[] value = getBytes(key);
    return (value == null) ? null : new String(value, FileStore.CHARSET);
  }

  public String getStringOrDefault(String key, String defaultValue) {
    String value = getString(key);
    // The default applies only when getString yields null; an empty stored string is returned
    // unchanged.
    return value == null ? defaultValue : value;
  }

  public byte[] getBytes(String key) {
    return store.get(key);
  }

  public void addListener(FileStoreTransaction listener) {
    store.runTransaction(listener);
  }
}
