/*
 * Adds writing to ReadOnlyPreferences: typed puts, removal, caller-built transactions, snapshots,
 * clearing and a switch that turns writes off. STORE_ENCODING is the charset FileStore uses for
 * key bytes.
 */
package org.zeroturnaround.javarebel.preferences;

public interface Preferences extends ReadOnlyPreferences {

  static final String STORE_ENCODING = "UTF-8";

  public PreferencesSnapshot snapshot();

  public void run(PreferencesTransaction op);

  public void put(String key, String value);

  public void putLong(String key, long value);

  public void putInt(String key, int value);

  public void putBoolean(String key, boolean value);

  public void putBytes(String key, byte[] value);

  /** removes the value for key */
  public void remove(String key);
  
  public void setWritingEnabled(boolean isEnabled);
  
  public void clear();

}
