/*
 * Gives typed reads and writes on top of a byte store that a subclass supplies through getBytes,
 * snapshot and doRun. Each getter decodes the result of getBytes with PreferenceConverter and uses
 * the caller's default when the decoded value is null. Each setter encodes its value and wraps it
 * in a one-operation PreferencesTransaction, which it passes to run. run hands a transaction to
 * doRun only when it is non-empty and writing is enabled, so after setWritingEnabled(false) every
 * put, remove and clear silently does nothing.
 */
package org.zeroturnaround.javarebel.preferences;

public abstract class AbstractPreferences implements Preferences {

  /**
   * Volatile so that a change made through setWritingEnabled on one thread is seen by other
   * threads calling run or clear.
   */
  protected volatile boolean isWritingEnabled = true;
  
  public abstract byte[] getBytes(String key);

  public abstract PreferencesSnapshot snapshot();

  /**
   * The default clear is an ordinary transaction, so it passes through run and its checks. A
   * subclass may override this with a cheaper path.
   */
  protected void doClear() { 
    run(new PreferencesTransaction().clear());
  }
  
  protected abstract void doRun(PreferencesTransaction op);
  
  @Override
  public String get(String key) {
    return PreferenceConverter.decodeString(getBytes(key));
  }
  
  @Override
  public String get(String key, String defaultValue) {
    String value = get(key);
    // A missing key and a stored value that decodes to null both produce the default.
    return (value != null) ? value : defaultValue;
  }

  @Override
  public long getLong(String key, long defaultValue) {
    Long value = PreferenceConverter.decodeLong(getBytes(key));
    return (value != null) ? value.longValue() : defaultValue;
  }

  @Override
  public int getInt(String key, int defaultValue) {
    Integer value = PreferenceConverter.decodeInt(getBytes(key));
    return (value != null) ? value.intValue() : defaultValue;
  }
  
  @Override
  public byte[] getBytes(String key, byte[] defaultValue) {
    byte[] value = getBytes(key);
    return (value != null) ? value : defaultValue;
  }
  
  @Override
  public Boolean getBoolean(String key) {
    return PreferenceConverter.decodeBool(getBytes(key));
  }

  @Override
  public boolean getBoolean(String key, boolean defaultValue) {
    Boolean value = PreferenceConverter.decodeBool(getBytes(key));
    return (value != null) ? value.booleanValue() : defaultValue;
  }

  @Override
  public void run(PreferencesTransaction op) {
    // Both checks must pass. An empty transaction is dropped here, so a subclass's doRun is never
    // called just to write nothing.
    if (isWritingEnabled) { 
      if (!op.isTransactionEmpty()) {
        doRun(op);
      }
    }
  }

  @Override
  public void put(String key, String value) {
    putBytes(key, PreferenceConverter.encodeString(value));
  }

  @Override
  public void putInt(String key, int value) {
    putBytes(key, PreferenceConverter.encodeInt(value));
  }

  @Override
  public void putLong(String key, long value) {
    putBytes(key, PreferenceConverter.encodeLong(value));
  }

  @Override
  public void putBoolean(String key, boolean value) {
    putBytes(key, PreferenceConverter.encodeBool(value));
  }
  
  @Override
  public void putBytes(String key, byte[] value) {
    // Each put is its own transaction. To apply several changes as one commit, build a
    // PreferencesTransaction and pass it to run.
    run(new PreferencesTransaction().putBytes(key, value));
  }
  
  @Override
  public void remove(String key) {
    run(new PreferencesTransaction().remove(key));
  }

  @Override
  public void setWritingEnabled(boolean isEnabled) {
    this.isWritingEnabled = isEnabled;
  }
  
  @Override
  public void clear() { 
    // The flag is checked here as well as in run, because a subclass's doClear may not go through
    // run.
    if (isWritingEnabled) { 
      doClear();
    }
  }
}
