package org.zeroturnaround.javarebel.preferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list of changes, built fluently and applied together, in the order they were added, under one
 * lock of the store.
 */
public class PreferencesTransaction {

  /**
   * Ends a transaction without writing anything; the store lets it through unwrapped.
   */
  public static class TransactionAbortedException extends RuntimeException {
    private static final long serialVersionUID = 1L;
  }

  /**
   * Each change is stored as a closure and replayed later, so nothing touches a map until apply
   * runs.
   */
  private interface Operation {
    void apply(Map<String, byte[]> data);
  }

  /**
   * Order matters: remove then put leaves the key set, put then remove leaves it gone.
   */
  private final List<Operation> operations = new ArrayList<Operation>();

  public PreferencesTransaction put(String key, String value) {
    return putBytes(key, PreferenceConverter.encodeString(value));
  }

  public PreferencesTransaction putInt(String key, int value) {
    return putBytes(key, PreferenceConverter.encodeInt(value));
  }

  public PreferencesTransaction putLong(String key, long value) {
    return putBytes(key, PreferenceConverter.encodeLong(value));
  }

  /**
   * A null value stays in the map but is not written to the file, so the key is gone after a
   * commit.
   */
  public PreferencesTransaction putBytes(final String key, final byte[] value) {
    operations.add(new Operation() {
      @Override
      public void apply(Map<String, byte[]> data) {
        data.put(key, value);
      }
    });
    return this;
  }

  public PreferencesTransaction remove(final String key) {
    operations.add(new Operation() {
      @Override
      public void apply(Map<String, byte[]> data) {
        // Removing a key that is absent leaves the map unchanged.
        data.remove(key);
      }
    });
    return this;
  }

  public PreferencesTransaction clear() {
    operations.add(new Operation() {
      @Override
      public void apply(Map<String, byte[]> data) {
        data.clear();
      }
    });
    return this;
  }

  /**
   * An empty transaction applies to a map equal to the one given.
   */
  public boolean isTransactionEmpty() {
    return operations.isEmpty();
  }

  /**
   * Returns a new map with the changes applied; the given map is left as it was, so the store can
   * compare the two.
   */
  Map<String, byte[]> apply(Map<String, byte[]> data) {
    // Later operations see earlier ones' effects, so a clear after puts drops them too.
    Map<String, byte[]> result = new HashMap<String, byte[]>(data);
    for (Operation operation : operations) {
      operation.apply(result);
    }
    return result;
  }
}
