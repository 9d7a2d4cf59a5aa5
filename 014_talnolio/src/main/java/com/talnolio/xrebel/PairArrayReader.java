/*
 * Reads a key/value store object through reflection and turns it into a Pair array. Such an object
 * has a keys array, a values (or vals) array and an nkeys count. forClass caches one reader per
 * class in a synchronized WeakHashMap, and the constructor resolves and unlocks the three fields
 * once. toPairs then copies the first nkeys entries while holding the target object's monitor.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.protocol.Pair;
import com.talnolio.xrebel.sdk.SecurityController;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class PairArrayReader {

  private static final Map<Class<?>, PairArrayReader> instances = Collections.synchronizedMap(new WeakHashMap<Class<?>, PairArrayReader>());

  private final Field keysField;
  private final Field valuesField;
  private final Field nkeysField;

  /**
   * The security manager is switched off only while the fields are looked up and made accessible,
   * and the finally block switches it back on even when a field is missing.
   */
  private PairArrayReader(Class<?> classToReadFrom) throws SecurityException, NoSuchFieldException {
    try {
      SecurityController.disableSecurityManager();
      keysField = classToReadFrom.getDeclaredField("keys");
      keysField.setAccessible(true);

      valuesField = findValuesField(classToReadFrom);
      valuesField.setAccessible(true);

      nkeysField = classToReadFrom.getDeclaredField("nkeys");
      nkeysField.setAccessible(true);
    } finally {
      SecurityController.enableSecurityManager();
    }
  }

  private static Field findValuesField(Class<?> classToReadFrom) throws NoSuchFieldException {
    try {
      return classToReadFrom.getDeclaredField("values");
    } catch (NoSuchFieldException e) {
      // fall back to the alternative field name 'vals'
      return classToReadFrom.getDeclaredField("vals");
    }
  }

  /**
   * The lookup and the put are separate steps, so two threads may both build a reader for the same
   * class; the later put replaces the earlier entry.
   */
  public static PairArrayReader forClass(Class<?> classToReadFrom) throws SecurityException, NoSuchFieldException {
    PairArrayReader keyArrayReader = instances.get(classToReadFrom);
    if (keyArrayReader == null) {
      keyArrayReader = new PairArrayReader(classToReadFrom);
      instances.put(classToReadFrom, keyArrayReader);
    }
    return keyArrayReader;
  }

  /**
   * Only the first nkeys slots are read: with arrays of length 8 and nkeys 3, three pairs are
   * returned. Holding the object's lock keeps the three fields from being read at different
   * moments by any writer that locks the same object.
   */
  public Pair[] toPairs(Object pairedArray) throws IllegalArgumentException, IllegalAccessException {
    synchronized (pairedArray) {
      String[] keys = (String[]) keysField.get(pairedArray);
      String[] values = (String[]) valuesField.get(pairedArray);
      int nkeys = (Integer) nkeysField.get(pairedArray);

      Pair[] result = new Pair[nkeys];
      for (int i = 0; i < nkeys; i++) {
        result[i] = new Pair(keys[i], values[i]);
      }
      return result;
    }
  }

}
