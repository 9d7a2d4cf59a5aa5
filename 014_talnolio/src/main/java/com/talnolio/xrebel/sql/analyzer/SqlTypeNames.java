/*
 * Maps java.sql.Types integer codes to their constant names, built once by reflection when the
 * class loads. nameOf returns "UNKNOWN" for any code not in the map, including every code when
 * loading java.sql.Types failed.
 */
package com.talnolio.xrebel.sql.analyzer;

import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.MapFactory;

import java.lang.reflect.Field;
import java.util.Map;

public class SqlTypeNames {
  private static Map<Integer, String> namesByCode = MapFactory.newMap();

  static {
    try {
      Class<?> clazz =
              ClassLoader.getSystemClassLoader().loadClass("java.sql.Types");
      for (Field f : clazz.getDeclaredFields()) {
        try {
          // If two fields share a value, the one iterated later overwrites the earlier name.
          namesByCode.put(f.getInt(null), f.getName());
        } catch (IllegalAccessException e) {
          // skip inaccessible fields
        }
      }
    } catch (ClassNotFoundException e) {
      LoggerFactory.getLogger("SQL").error("Failed to load SQL type constants.", e);
    }
  }

  public static String nameOf(int code) {
    if (namesByCode.containsKey(code)) {
      return namesByCode.get(code);
    }
    return "UNKNOWN";
  }
}
