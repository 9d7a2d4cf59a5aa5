/*
 * Converts a log argument into a tree of maps, lists, numbers and strings for JSON output. convert
 * dispatches by type: boxed integers become long, floats become double, characters and booleans
 * pass through, and non-container JDK values and char arrays become truncated strings. Arrays, JDK
 * collections and JDK maps are walked up to maxElements items. Other objects are walked field by
 * field through reflection. Each step goes one level deeper, until maxDepth cuts it off.
 */
package com.talnolio.xrebel.logbook.json;

import com.talnolio.xrebel.bundled.org.apache.commons.lang3.ArrayUtils;
import com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.logbook.ObjectFormatter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class JsonTransformer {

  private final Logger log = LoggerFactory.getLogger("XrLogbook");

  private final int maxDepth;
  /**
   * The largest number of items kept from one collection, array or map before a size marker is
   * appended.
   */
  private final int maxElements;
  private final int maxStringLength;

  public JsonTransformer(RebelConfiguration config) {
    this.maxDepth = config.maxLogGraphDepth;
    this.maxElements = config.maxLogCollectionSize;
    this.maxStringLength = config.maxLogCharArrayLen;
  }

  public Map<String, Object> toLogMap(Object argument) {
    if (argument == null) {
      return null;
    }
    // The result has a single entry keyed by the argument's simple class name, so a String
    // argument gives a map with one key, "String".
    String name = className(argument, false);
    Object value = convert(argument, 1);
    Map<String, Object> result = new HashMap<String, Object>();
    result.put(name, value);
    return result;
  }

  private Object convert(Object o, int depth) {
    if (o == null) {
      return null;
    }

    if (isIntegral(o)) {
      return ((Number) o).longValue();
    } else if (isFloatingPoint(o)) {
      return ((Number) o).doubleValue();
    } else if (o instanceof Character || o instanceof Boolean) {
      return o;
    } else if (isJavaClass(o) && !isContainer(o) || o instanceof char[]) {
      return ObjectFormatter.truncate(o, maxStringLength);
    }

    // Scalars and strings return before this check, so the limit only cuts off arrays,
    // collections, maps and walked objects. With maxDepth 3, such a value reached at depth 4
    // becomes "__xrTruncated".
    if (depth > maxDepth) {
      return "__xrTruncated";
    }

    if (isArray2(o)) {
      // An array is boxed into a java.util list and sent back through convert one level deeper, so
      // its elements end up two levels below the array itself.
      return convert(toCollection(o), depth + 1);
    } else if (o instanceof Collection && isJavaClass(o)) {
      return convertCollection((Collection<?>) o, depth + 1);
    } else if (o instanceof Map && isJavaClass(o)) {
      return convertMap(o, depth + 1);
    } else {
      return convertFields(o, depth + 1);
    }
  }

  /**
   * Primitive arrays are boxed element by element with ArrayUtils.toObject. Callers must pass an
   * array, because any other value fails the final Object[] cast.
   */
  public static Collection<?> toCollection(Object o) {
    if (o instanceof boolean[]) {
      return Arrays.asList(ArrayUtils.toObject((boolean[]) o));
    } else if (o instanceof byte[]) {
      return Arrays.asList(ArrayUtils.toObject((byte[]) o));
    } else if (o instanceof short[]) {
      return Arrays.asList(ArrayUtils.toObject((short[]) o));
    } else if (o instanceof int[]) {
      return Arrays.asList(ArrayUtils.toObject((int[]) o));
    } else if (o instanceof long[]) {
      return Arrays.asList(ArrayUtils.toObject((long[]) o));
    } else if (o instanceof float[]) {
      return Arrays.asList(ArrayUtils.toObject((float[]) o));
    } else if (o instanceof double[]) {
      return Arrays.asList(ArrayUtils.toObject((double[]) o));
    }
    return Arrays.asList((Object[]) o);
  }

  private Object convertFields(Object object, int depth) {
    Map<String, Object> map = new HashMap<String, Object>();
    // Walks from the runtime class up through each superclass, so fields of all ancestors are
    // included.
    for (Class<?> cls = object.getClass(); cls != null; cls = cls.getSuperclass()) {
      Field[] fields = cls.getDeclaredFields();
      for (Field field : fields) {
        if (isSerializableField(field)) {
          String name = field.getName();
          // Subclass fields are visited first, so a subclass field wins over a superclass field
          // with the same name.
          if (!map.containsKey(name)) {
            try {
              map.put(name, readField(field, object, depth));
            } catch (IllegalAccessException e) {
              log.debug("Unable to access field", e);
            } catch (RuntimeException e) { // Issues with Java 9 module system
              log.debug("Unable to access field (module encapsulation)", e);
            }
          }
        }
      }
    }
    return map;
  }

  private Object readField(Field field, Object object, int depth) throws IllegalAccessException {
    // On newer JDKs, setAccessible can throw a runtime exception for module-encapsulated classes.
    // convertFields catches it and leaves the field out.
    field.setAccessible(true);
    return convert(field.get(object), depth);
  }

  private boolean isSerializableField(Field field) {
    int modifiers = field.getModifiers();
    // "this$0" is the hidden reference an inner class keeps to its enclosing instance. Skipping it
    // keeps the outer object out of the tree.
    return !field.isSynthetic() && !Modifier.isStatic(modifiers) && !Modifier.isNative(modifiers) &&
      field.getName() != null && !field.getName().equals("this$0");
  }

  private boolean isFloatingPoint(Object o) {
    if (o != null) {
      Class<?> cls = o.getClass();
      return Float.class.isAssignableFrom(cls) || Double.class.isAssignableFrom(cls);
    }
    return false;
  }

  private boolean isIntegral(Object o) {
    if (o != null) {
      Class<?> cls = o.getClass();
      return Long.class.isAssignableFrom(cls) || Integer.class.isAssignableFrom(cls) ||
        Short.class.isAssignableFrom(cls) || Byte.class.isAssignableFrom(cls);
    }
    return false;
  }

  private Object convertCollection(Collection<?> collection, int depth) {
    Collection<Object> newCollection = new ArrayList<Object>();
    Iterator<?> iterator = collection.iterator();
    int i = 0;
    // With maxElements 3 and a five-element list, three converted elements are kept, then a marker
    // holding size 5 is appended. A list of exactly three gets no marker.
    while (iterator.hasNext() && i < maxElements) {
      Object element = iterator.next();
      newCollection.add(convert(element, depth));
      i++;
    }
    if (iterator.hasNext()) {
      newCollection.add(sizeMarker(collection.size()));
    }
    return newCollection;
  }

  private Object convertMap(Object object, int depth) {
    Map<String, Object> newMap = new LinkedHashMap<String, Object>();
    Map<?, ?> map = (Map<?, ?>) object;

    Iterator<?> iterator = map.keySet().iterator();
    int i = 0;
    while (iterator.hasNext() && i < maxElements) {
      Object key = iterator.next();
      Object value = map.get(key);
      // Keys become strings cut to 100 characters, so two keys with the same string form overwrite
      // each other.
      newMap.put(toMapKey(key), convert(value, depth));
      i++;
    }
    if (iterator.hasNext()) {
      newMap.put("__xrTruncated_collection", sizeMarker(map.size()));
    }
    return newMap;
  }

  private Map<String, Object> sizeMarker(int size) {
    Map<String, Object> sizeMarker = new LinkedHashMap<String, Object>();
    sizeMarker.put("id", "__xrTruncated_collection");
    sizeMarker.put("size", size);
    return sizeMarker;
  }

  private static String toMapKey(Object object) {
    // Array class names begin with "[", so isJavaClass is false for them and every array key
    // becomes simple class name, "@" and identity hash in hex. All other keys use String.valueOf.
    String str = (isJavaClass(object) || !isArray2(object)) ? String.valueOf(object) : describeIdentity(object);
    // limit to 100 characters
    return str.length() <= 100 ? str : str.substring(0, 100);
  }

  private static String describeIdentity(Object object) {
    return className(object, false) + '@' + Integer.toHexString(System.identityHashCode(object));
  }

  public static boolean isJavaClass(Object object) {
    // Dynamic proxies are not treated as JDK types even when they implement JDK interfaces, so
    // convert walks their fields instead of stringifying them.
    if (object != null && Proxy.isProxyClass(object.getClass())) {
      return false;
    } else {
      String workName = className(object, true);
      if (workName.startsWith("com.sun.proxy.$Proxy"))
        return false;
      else
        return StringUtils.startsWithAny(workName,
            new String[] {"java.", "javax.", "com.oracle.", "com.sun.", "com.apple.", "jdk.", "sun.","oracle.",
                "javafx.", "apple.", "org.w3c.", "org.xml."});
    }
  }

  public static boolean isContainer(Object object) {
    return object instanceof Collection || object instanceof Map;
  }

  private static boolean isArray2(Object object) {
    return object != null && object.getClass() != null && object.getClass().isArray();
  }

  private static String className(Object object, boolean fullName) {
    if (object != null) {
      Class clazz = object.getClass();
      if (clazz != null) {
        String workName = fullName ? clazz.getName() : clazz.getSimpleName();
        if (workName != null) {
          return workName;
        }
      }
    }
    return "";
  }
}
