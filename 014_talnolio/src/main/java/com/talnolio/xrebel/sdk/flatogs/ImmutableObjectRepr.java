/*
 * Wraps one value, meant for boxed primitives and big numbers, with value-based equality and
 * several text forms. Callers use canRepr to check a class against the known set before wrapping
 * an instance, and the text methods print the value beside its class and identity hash.
 */
package com.talnolio.xrebel.sdk.flatogs;

import com.talnolio.xrebel.util.tuple.Triple;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;

public class ImmutableObjectRepr {

  private static final Class<?>[] KNOWN_IMMUTABLE_CLASSES = {
    Boolean.class, Byte.class, Short.class, Character.class, Integer.class, Long.class, Float.class, Double.class, BigInteger.class, BigDecimal.class
  };
  private static final HashMap<Class<?>, Class<?>> KICS;
  
  static {
    KICS = new HashMap<Class<?>, Class<?>>();
    for(Class<?> k : KNOWN_IMMUTABLE_CLASSES) {
      KICS.put(k, k);
    }
  }
 
  public final Object value;
  
  public ImmutableObjectRepr(Object value) {
    this.value = value;
  }
  
  public static ImmutableObjectRepr of(Object value) {
    return new ImmutableObjectRepr(value);
  }
  
  public static boolean canRepr(Class<?> c) {
    // Matches exact classes only, so a subclass of BigInteger or BigDecimal is rejected.
    return KICS.containsKey(c);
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
    // Exact class comparison means a subclass instance never equals a plain one.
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

  public Triple<String, Integer, Integer> toStringWithMarks() {
    String toStr = (value instanceof Character ? "'" + value + "'" : value.toString()) + " ";
    // preStart marks where the class and identity part begins. For the Integer 5, toStr is "5 "
    // and preStart is 2; for the Character a it is "'a' ", giving 4.
    int preStart = toStr.length();
    
    toStr += "(" + value.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(value)) + ")";
    int preEnd = toStr.length();
    
    return Triple.of(toStr, preStart, preEnd);
  }
  
  @Override
  public String toString() {
    // Same layout as toStringWithMarks, but with inline mark tokens instead of offsets. A null
    // value throws NullPointerException here and in the other text methods.
    String toStr = (value instanceof Character ? "'" + value + "'" : value.toString()) + " {mark}";
    toStr += "(" + value.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(value)) + "){/mark}";
    return toStr;
  }

  public String toLongString() {
    return value.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(value));
  }

  public String toShortString() {
    return value instanceof Character ? "'" + value + "'" : value.toString();
  }
}
