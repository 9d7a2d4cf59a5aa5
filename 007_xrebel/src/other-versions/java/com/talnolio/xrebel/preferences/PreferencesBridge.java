/*
 * Stores named preferences for this runtime in a FilePreferencesStore file named after the
 * runtime's unixname with a .prefs suffix, in the configured preferences directory. String values
 * are encoded and decoded with the store's charset, on top of the byte methods.
 */
package com.talnolio.xrebel.preferences;

import com.talnolio.xrebel.FilePreferencesStore;
import com.talnolio.xrebel.PreferencesStoreUpdater;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.XRebelRuntime;

import java.io.File;

@Singleton
public class PreferencesBridge {
  private final FilePreferencesStore store;

  @Inject
  public PreferencesBridge(RebelConfiguration configuration, XRebelRuntime runtime) {
    store = new FilePreferencesStore(new File(configuration.preferencesDir, runtime.unixname() + ".prefs"));
  }

  public void putString(String name, String value) {
    // A null value is passed on as null bytes. getString returns null for a missing name, and
    // getStringOrDefault replaces that null with its default.
    byte[] bytes = value != null ? value.getBytes(FilePreferencesStore.charset) : null;
    putBytes(name, bytes);
  }

  public void putBytes(String name, byte[] bytes) {
    store.putPreference(name, bytes);
  }

  public String getString(String name) {
    byte[] bytes = getBytes(name);
    String result = null;
    if (bytes != null) {
      result = new String(bytes, FilePreferencesStore.charset);
    }
    return result;
  }

  public String getStringOrDefault(String name, String defaultValue) {
    String string = getString(name);
    return string != null ? string : defaultValue;
  }

  public byte[] getBytes(String name) {
    return store.getPreference(name);
  }

  public void addListener(PreferencesStoreUpdater listener) {
    store.applyUpdate(listener);
  }
}
