/*
 * Wraps a value of a boxed primitive or big-number class and renders it for display, with equality
 * and hashing based only on the wrapped value. canRepr tells callers whether a class qualifies.
 * The string methods append the class name and identity hash, so equal values held by different
 * objects can still be told apart.
 */
package com.talnolio.xrebel.sdk.flatogs;

import com.talnolio.xrebel.util.tuple.Triple;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;

public class ImmutableObjectRepr {
  
  private static final Class<?>[] KNOWN_IMMUTABLE_CLASSES = {
    Boolean.class, Byte.class, Short.class, Character.class, Integer.class, Long.class,
    Float.class, Double.class, BigInteger.class, BigDecimal.class
  };
  /**
   * Used as a set of those classes. Lookups need the exact class, so subclasses and primitive
   * types such as int are not accepted.
   */
  private static final HashMap<Class<?>, Class<?>> KICS = new HashMap<Class<?>, Class<?>>();
  static {
    for (Class<?> c: KNOWN_IMMUTABLE_CLASSES) {
      KICS.put(c, c);
    }
  }
  public static ImmutableObjectRepr of(Object object) {
    return new ImmutableObjectRepr(object);
  }
  
  public final Object value;
  
  public static boolean canRepr(Class<?> clazz) {
    return KICS.containsKey(clazz);
  }
  
  public ImmutableObjectRepr(Object value) {
    this.value = value;
  }
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((value == null) ? 0 : value.hashCode());
    return result;
  }
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    ImmutableObjectRepr other = (ImmutableObjectRepr) obj;
    if (value == null) {
      if (other.value != null)
        return false;
    } else if (!value.equals(other.value))
      return false;
    return true;
  }
  
  /**
   * Needs a non-null value. Returns the text plus the start and end offsets of its type-and-hash
   * suffix. For Integer 5 the text is "5 (Integer@", the hex identity hash, then ")", with start 2
   * and end the full length.
   */
  public Triple<String, Integer, Integer> toStringWithMarks() {
    String s;
    if (value instanceof Character) {
      s = "'" + value + "'";
    } else {
      s = value.toString();
    }
    s = s+" ";
    int start = s.length();
    s = s+"("+value.getClass().getSimpleName()+"@"+Integer.toHexString(System.identityHashCode(value))+")";
    int end = s.length();
    return Triple.of(s, start, end);
  }
  
  @Override
  public String toString() {
    String s;
    if (value instanceof Character) {
      s = "'" + value + "'";
    } else {
      s = value.toString();
    }
    // Same text as toStringWithMarks, but the suffix is wrapped in {mark} tags instead of being
    // given as offsets.
    return s+" {mark}("+value.getClass().getSimpleName()+"@"+Integer.toHexString(System.identityHashCode(value))+"){/mark}";
  }
  
  public String toLongString() {
    return value.getClass().getName()+"@"+Integer.toHexString(System.identityHashCode(value));
  }
  
  public String toShortString() {
    if (value instanceof Character) {
      return "'" + value + "'";
    } else {
      return value.toString();
    }
  }
}
