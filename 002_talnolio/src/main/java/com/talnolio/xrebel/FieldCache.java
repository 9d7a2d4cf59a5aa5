/*
 * Collects and caches, per class, the instance fields to read from objects, applying the
 * configured filters for transient and primitive fields. getFields walks the class and its
 * superclasses, reading declared fields by reflection and falling back to parsing the class file
 * with the bundled ASM reader when reflection throws. The filtered fields are made accessible and
 * stored in an identity map keyed by the requested class, and getFieldNames builds a parallel
 * array of names from that result. Both caches are filled on first request and never cleared.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.objectweb.asm.ClassReader;
import com.talnolio.xrebel.bundled.org.objectweb.asm.ClassVisitor;
import com.talnolio.xrebel.bundled.org.objectweb.asm.FieldVisitor;
import com.talnolio.xrebel.bundled.org.objectweb.asm.Opcodes;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class FieldCache {

  private static final Logger log = LoggerFactory.getLogger("Field-Cache");

  /**
   * Keyed by Class identity; each value is the filtered field array for that class, inherited
   * fields included.
   */
  private final Map<Class<?>, Field[]> fieldsCache = new IdentityHashMap<Class<?>, Field[]>();

  /**
   * Names in the same order as the matching fieldsCache array.
   */
  private final Map<Class<?>, String[]> namesCache = new IdentityHashMap<Class<?>, String[]>();

  private final boolean skipTransient;
  private final boolean skipPrimitives;

  public FieldCache(RebelConfiguration conf) {
    // The configuration says what to include; the cache keeps the inverse as skip flags.
    skipTransient = !conf.sessionIncludeTransientFields;
    skipPrimitives = !conf.sessionIncludePrimitiveFields;
  }

  public Field[] getFields(Class<?> type) {
    // A cache hit returns the same array instance to every caller.
    Field[] fields = fieldsCache.get(type);
    if (null == fields) {
      List<Field> l = new ArrayList<Field>();
      Class<?> t = type;
      // Walks from the class up to, but not including, Object, with subclass fields first: for B
      // extends A the result lists B's fields, then A's.
      while (Object.class != t && null != t) {
        for (Field f : getDeclaredFieldsSafe(t)) {
          if (Modifier.isStatic(f.getModifiers())) {
            continue;
          }

          // Transient fields are still kept when the class being scanned is a Collection or Map;
          // for example, the element array of java.util.ArrayList is transient.
          if (skipTransient && Modifier.isTransient(f.getModifiers())) {
            if (!(Collection.class.isAssignableFrom(t)
                || Map.class.isAssignableFrom(t))) {
              continue;
            }
          }

          if (skipPrimitives && f.getType().isPrimitive()) {
            continue;
          }

          // Made accessible so private fields can be read later by reflection.
          f.setAccessible(true);
          l.add(f);
        }
        t = t.getSuperclass();
      }
      fields = l.toArray(new Field[l.size()]);
      fieldsCache.put(type, fields);
    }
    return fields;
  }

  public String[] getFieldNames(Class<?> type) {
    String[] names = namesCache.get(type);
    if (names == null) {
      // Reuses getFields so the names match the filtered fields index for index.
      Field[] fields = getFields(type);
      names = new String[fields.length];
      for (int i = 0; i < fields.length; i++) {
        names[i] = fields[i].getName();
      }
      namesCache.put(type, names);
    }
    return names;
  }

  /**
   * Returns the declared fields of the class, falling back to reading the
   * field names from the class bytecode and looking each of them up with
   * <code>clazz.getDeclaredField(String fieldName)</code> when
   * <code>getDeclaredFields()</code> fails.
   */
  private Field[] getDeclaredFieldsSafe(Class<?> clazz) {
    try {

      return clazz.getDeclaredFields();
    } catch (java.lang.NoClassDefFoundError e) {
      return readFieldsFromBytecode(clazz);
    } catch (IllegalStateException e) {
      log.warn("IllegalStateException while calling getDeclaredFields, falling back to reading bytecode to get a list of fields.", e);
      return readFieldsFromBytecode(clazz);
    }
  }

  private Field[] readFieldsFromBytecode(Class<?> clazz) {
    InputStream is = null;
    try {
      is = clazz.getResourceAsStream("/" + clazz.getName().replace('.', '/') + ".class");
      ClassReader reader = new ClassReader(is);
      final ArrayList<String> fieldNames = new ArrayList<String>();
      // Applies the same static and transient rules as getFields; primitive fields are left to
      // getFields, which filters the returned Field objects again.
      final ClassVisitor cv = new ClassVisitor(Opcodes.ASM9) {
        @Override
        public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
          // skip static fields
          if ((access & Opcodes.ACC_STATIC) == Opcodes.ACC_STATIC) {
            return null;
          }

          // skip transient fields unless the containing class is a
          // Collection or a Map
          if (skipTransient) {
            if ((access & Opcodes.ACC_TRANSIENT) == Opcodes.ACC_TRANSIENT) {
              if (!(Collection.class.isAssignableFrom(clazz)
                  || Map.class.isAssignableFrom(clazz))) {
                return null;
              }
            }
          }

          fieldNames.add(name);
          return null;
        }
      };
      // SKIP_CODE parses only the class structure, which is all the field visitor needs.
      reader.accept(cv, ClassReader.SKIP_CODE);

      ArrayList<Field> resultList = new ArrayList<Field>(fieldNames.size());

      for (String fieldName : fieldNames) {
        // Each name is resolved separately, so one unloadable field type drops just that field and
        // is logged.
        try {
          Field f = clazz.getDeclaredField(fieldName);
          resultList.add(f);
        } catch (NoClassDefFoundError err) {
          log.warn("Field '" + fieldName + "' in class '" + clazz.getName() + "' has type not present at runtime: " + err);
        } catch (NoSuchFieldException err) {
          log.debug("Missing field '" + fieldName + "' in class '" + clazz.getName() + "': " + err);
        } catch (IllegalStateException err) {
          log.warn("Field '" + fieldName + "' in class '" + clazz.getName() + "' has type that is not loadable (any more).", err);
        }
      }

      return resultList.toArray(new Field[resultList.size()]);
    } catch (Exception e) {
      log.debug("Could not get fields for " + clazz + ": " + e);
      return new Field[] {};
    } finally {
      // Closes the stream on every path, including when it was never opened.
      StreamUtils.closeQuietly(is);
    }
  }
}
