/*
 * Reads a table object's key array, value array and count by reflection and returns the first
 * count entries as Pair objects. forClass keeps one accessor per class in a synchronized map with
 * weak class keys, so field lookup happens once per class, and toPairs reuses the cached Field
 * objects on every call.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.SecurityController;
import com.talnolio.xrebel.sdk.protocol.Pair;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Reflective accessor to the key and value arrays of a table class
 * that declares "keys", "values" (or "vals") and "nkeys" fields.
 */
public final class HashtableAccessor {

  private static final Map<Class<?>, HashtableAccessor> cache = Collections.synchronizedMap(new WeakHashMap<Class<?>, HashtableAccessor>());

  private final Field keysField;
  private final Field valuesField;
  private final Field countField;

  /**
   * The security manager is re-enabled in finally, so a missing field still restores it. A
   * NoSuchFieldException then propagates and nothing is cached.
   */
  private HashtableAccessor(Class<?> clazz) throws SecurityException, NoSuchFieldException {
    try {
      SecurityController.disableSecurityManager();
      keysField = clazz.getDeclaredField("keys");
      keysField.setAccessible(true);
      valuesField = findValuesField(clazz);
      valuesField.setAccessible(true);
      countField = clazz.getDeclaredField("nkeys");
      countField.setAccessible(true);
    }
    finally {
      SecurityController.enableSecurityManager();
    }
  }

  /**
   * "values" wins when both names exist. When neither exists, the exception from the "vals" lookup
   * is thrown.
   */
  private static Field findValuesField(Class<?> clazz) throws NoSuchFieldException {
    try {
      return clazz.getDeclaredField("values");
    }
    catch (NoSuchFieldException e) {}

    return clazz.getDeclaredField("vals");
  }

  /**
   * The get and the put are separate calls on the synchronized map, so concurrent first calls for
   * one class may each build an accessor, and the last put stays.
   */
  public static HashtableAccessor forClass(Class<?> clazz) throws SecurityException, NoSuchFieldException {
    HashtableAccessor instance = cache.get(clazz);
    if(instance == null) {
      instance = new HashtableAccessor(clazz);
      cache.put(clazz, instance);
    }
    return instance;
  }

  /**
   * Holds the table's monitor while reading all three fields. The arrays must be String[] and the
   * count an Integer, or the casts throw. Only the first nkeys slots are copied, so nkeys 2 with
   * arrays of length 8 gives two pairs.
   */
  public Pair[] toPairs(Object table) throws IllegalArgumentException, IllegalAccessException {
    synchronized (table) {
      String[] keys = (String[])keysField.get(table);
      String[] values = (String[])valuesField.get(table);
      int size = (Integer)countField.get(table);

      Pair[] pairs = new Pair[size];
      for(int i = 0; i < size; i++) {
        pairs[i] = new Pair(keys[i], values[i]);
      }
      return pairs;
    }
  }
}
