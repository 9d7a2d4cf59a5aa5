/*
 * Gives string and byte access to one preference file per runtime, named after the runtime and
 * placed in the configured data directory. Strings are encoded and decoded with
 * PreferenceStore.CHARSET, so setString and getString round-trip. A null string is passed on as
 * null bytes.
 */
package com.talnolio.xrebel.preferences;

import com.talnolio.xrebel.PreferenceStore;
import com.talnolio.xrebel.PreferenceVisitor;
import com.talnolio.xrebel.XRebelRuntime;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;

import java.io.File;

@Singleton
public class PreferencesBridge {

    private final PreferenceStore store;

    @Inject
    public PreferencesBridge(RebelConfiguration rc, XRebelRuntime rt) {
        // If rt.getName() returns "x", the file is x.prefs under rc.dataDir; as a singleton, the
        // class opens one store.
        this.store = new PreferenceStore(new File(rc.dataDir, rt.getName() + ".prefs"));
    }

    public void setString(String str, String value) {
        setBytes(str, value == null ? null : value.getBytes(PreferenceStore.CHARSET));
    }

    public void setBytes(String key, byte[] bytes) {
        store.putEntry(key, bytes);
    }

    public String getString(String key) {
        final byte[] bytes = getBytes(key);
        return bytes == null ? null : new String(bytes, PreferenceStore.CHARSET);
    }

    public String getStringOrDefault(String key, String defaultValue) {
        String result = getString(key);
        // Only a null result falls back, so a stored empty string is returned as is.
        return result == null ? defaultValue : result;
    }

    public byte[] getBytes(String key) {
        return store.getEntry(key);
    }

    public void addListener(PreferenceVisitor visitor) {
        store.applyVisitor(visitor);
    }

}
