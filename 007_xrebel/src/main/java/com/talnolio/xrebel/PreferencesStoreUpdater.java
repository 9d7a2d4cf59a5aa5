/*
 * Lets a caller edit all preference entries at once; the helpers convert strings with
 * FilePreferencesStore.charset and pass null through unchanged.
 */
package com.talnolio.xrebel;

import java.util.Map;

/**
 * Edits the stored preference entries.
 */
public abstract class PreferencesStoreUpdater {
    public abstract void apply(Map<String, byte[]> entries);

    protected static String decodeString(byte[] data) {
        return null != data ? new String(data, FilePreferencesStore.charset) : null;
    }

    protected static byte[] encodeString(String s) {
        return null != s ? s.getBytes(FilePreferencesStore.charset) : null;
    }

}
