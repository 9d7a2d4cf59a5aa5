/*
 * Turns an object graph into nested maps, lists and plain values for logging, using reflection.
 * toMap wraps the result under the object's simple class name. dumpValue picks a representation
 * for each value and recurses through arrays, JDK collections and maps, and the fields of any
 * other object. Three configured limits bound the output: nesting depth, elements per collection
 * or map, and string length, with marker strings where output was cut.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.apache.commons.lang3.ArrayUtils;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Dumps Java objects into maps and lists of plain values for logging.
 */
public class ObjectDumper {

  private final Logger logger = LoggerFactory.getLogger("XrLogbook");

  private final int maxDepth;

  private final int maxCollectionSize;

  private final int maxStringLength;

  public ObjectDumper(RebelConfiguration c) {
    this.maxDepth = c.objectDumpMaxDepth;
    this.maxCollectionSize = c.objectDumpMaxCollectionSize;
    this.maxStringLength = c.objectDumpMaxStringLength;
  }

  /**
   * Returns null for null input; otherwise a one-entry map keyed by the simple class name, which
   * is empty for anonymous classes.
   */
  public Map<String, Object> toMap(Object object) {
    if (object != null) {
      String className = className(object, false);
      Object data = dumpValue(object, 1);

      Map<String, Object> map = new HashMap<String, Object>();
      map.put(className, data);
      return map;
    }
    return null;
  }

  /**
   * The order of checks matters. Scalars and JDK non-container values become leaves before the
   * depth check, so they are kept even past maxDepth; only containers and other objects are cut.
   * With maxDepth 2, toMap passes depth 1 and the object's fields are read at depth 2. A nested
   * object's fields are then read at depth 3, where any object among them becomes "__xrTruncated".
   */
  private Object dumpValue(Object value, int depth) {
    if (value == null) {
      return null;
    } else if (isIntegral(value)) {
      // Integral wrappers widen to Long and float/double to Double. Other Number types such as
      // BigInteger are not matched and fall to the JDK-class branch.
      return Long.valueOf(((Number) value).longValue());
    } else if (isFloatingPoint(value)) {
      return Double.valueOf(((Number) value).doubleValue());
    } else if (value instanceof Character || value instanceof Boolean) {
      return value;
    } else if ((isJdkClass(value) && !isCollectionOrMap(value)) || value instanceof char[]) {
      return StringTruncator.truncate(value, maxStringLength);
    } else if (depth > maxDepth) {
      return "__xrTruncated";
    } else if (isArray(value)) {
      return dumpCollection(arrayToList(value), depth + 1);
    } else if (value instanceof Collection && isJdkClass(value)) {
      return dumpCollection(value, depth + 1);
    } else if (value instanceof Map && isJdkClass(value)) {
      return dumpMap(value, depth + 1);
    }
    return dumpObjectFields(value, depth + 1);
  }

  private Object dumpObjectFields(Object value, int depth) {
    // Walks the class and then each superclass. A subclass field hides a superclass field of the
    // same name, because names already present are skipped.
    Class c = value.getClass();
    Map<String, Object> values = new HashMap<String, Object>();
    while (c != null) {
      Field[] fields = c.getDeclaredFields();
      for (Field field : fields) {
        if (isDumpableField(field)) {
          String name = field.getName();
          if (!values.containsKey(name)) {
            try {
              values.put(name, dumpField(field, value, depth));
            } catch (IllegalAccessException e) {
              // An inaccessible field is left out of the result rather than failing the whole
              // dump.
              logger.debug("Unable to access field", e);
            }
          }
        }
      }

      c = c.getSuperclass();
    }
    return values;
  }

  private Object dumpField(Field field, Object object, int depth) throws IllegalAccessException {
    field.setAccessible(true);
    Object value = field.get(object);
    return dumpValue(value, depth);
  }

  private boolean isDumpableField(Field field) {
    int modifiers = field.getModifiers();
    // Skips static and synthetic fields and this$0, the reference an inner class holds to its
    // enclosing instance, which would otherwise dump the outer object.
    return !field.isSynthetic() &&
            !Modifier.isStatic(modifiers) &&
            !Modifier.isNative(modifiers) &&
            field.getName() != null &&
            !field.getName().equals("this$0");
  }

  private boolean isFloatingPoint(Object value) {
    if (value != null) {
      Class valueClass = value.getClass();
      return Float.class.isAssignableFrom(valueClass) || Double.class.isAssignableFrom(valueClass);
    }
    return false;
  }

  private boolean isIntegral(Object value) {
    if (value != null) {
      Class valueClass = value.getClass();
      return Long.class.isAssignableFrom(valueClass) ||
              Integer.class.isAssignableFrom(valueClass) ||
              Short.class.isAssignableFrom(valueClass) ||
              Byte.class.isAssignableFrom(valueClass);
    }
    return false;
  }

  private Object arrayToList(Object object) {
    if (object instanceof boolean[]) {
      return Arrays.asList(ArrayUtils.toObject((boolean[]) object));
    } else if (object instanceof byte[]) {
      return Arrays.asList(ArrayUtils.toObject((byte[]) object));
    } else if (object instanceof short[]) {
      return Arrays.asList(ArrayUtils.toObject((short[]) object));
    } else if (object instanceof int[]) {
      return Arrays.asList(ArrayUtils.toObject((int[]) object));
    } else if (object instanceof long[]) {
      return Arrays.asList(ArrayUtils.toObject((long[]) object));
    } else if (object instanceof float[]) {
      return Arrays.asList(ArrayUtils.toObject((float[]) object));
    } else if (object instanceof double[]) {
      return Arrays.asList(ArrayUtils.toObject((double[]) object));
    }
    // char[] never arrives here because dumpValue turns it into a string first; any other array is
    // an object array.
    return Arrays.asList((Object[]) object);
  }

  private Object dumpCollection(Object collection, int depth) {
    Collection values = new ArrayList();
    boolean truncated = false;
    Iterator iterator = ((Collection) collection).iterator();
    // Takes at most maxCollectionSize elements, then appends a marker if more remain. With a limit
    // of 3, five elements give three dumped values plus "__xrTruncated_collection", while exactly
    // three give no marker.
    for (int i = 0; iterator.hasNext(); i++) {
      if (i < maxCollectionSize) {
        Object object = iterator.next();
        values.add(dumpValue(object, depth));
      } else {
        truncated = true;
        break;
      }
    }
    if (truncated) {
      values.add("__xrTruncated_collection");
    }
    return values;
  }

  private Object dumpMap(Object object, int depth) {
    // LinkedHashMap keeps the source map's iteration order; keys that stringify to the same text
    // overwrite each other.
    Map values = new LinkedHashMap();
    Map map = (Map) object;
    Set keys = map.keySet();
    Iterator it = keys.iterator();
    for (int i = 0; it.hasNext(); i++) {
      if (i < maxCollectionSize) {
        Object key = it.next();
        Object value = map.get(key);
        values.put(mapKeyToString(key), dumpValue(value, depth));
      } else {
        // Once the limit is reached with entries left, the marker is stored as both key and value.
        values.put("__xrTruncated_collection", "__xrTruncated_collection");
        break;
      }
    }
    return values;
  }

  private static String mapKeyToString(Object value) {
    String result;
    // Arrays get their class name and identity hash, such as "int[]@" plus hex digits, instead of
    // their default text; a null key becomes "null". Every key is cut to 100 characters.
    if (!isJdkClass(value) && (isArray(value))) {
      result = identityString(value);
    } else {
      result = String.valueOf(value);
    }

    if (result.length() > 100) {
      result = result.substring(0, 100);
    }

    return result;
  }

  private static String identityString(Object value) {
    return className(value, false) + '@' + Integer.toHexString(System.identityHashCode(value));
  }

  public static boolean isJdkClass(Object object) {
    // Matches on the fully qualified name, so array types, whose names begin with "[", never count
    // as JDK classes here.
    return StringUtils.startsWithAny(className(object, true), new String[]{
            "java.",
            "javax.",
            "com.oracle.",
            "com.sun.",
            "com.apple.",
            "jdk.",
            "sun.",
            "oracle.",
            "javafx.",
            "apple.",
            "org.w3c.",
            "org.xml."
    });
  }

  public static boolean isCollectionOrMap(Object object) {
    return object instanceof Collection || object instanceof Map;
  }

  private static boolean isArray(Object object) {
    return object != null && object.getClass() != null && object.getClass().isArray();
  }

  private static String className(Object object, boolean qualified) {
    if (object != null) {
      Class objectClass = object.getClass();
      if (objectClass != null) {
        // Returns "" for null; the simple name is "" for anonymous classes.
        String className = qualified ? objectClass.getName() : objectClass.getSimpleName();
        if (className != null) {
          return className;
        }
      }
    }
    return "";
  }
}
