/*
 * Fills a FlatObjectRepr with a compact description of one object: class info, identity hash, a
 * flags word and one data slot d. writeRepr picks exactly one case, in this order: filtered out,
 * boxed primitive, String, BigInteger, BigDecimal, array, plain object. Small values sit in d
 * itself. Longs, doubles, text, big-number bytes and primitive array contents go to the off-heap
 * store, and d keeps the returned handle.
 */
package com.talnolio.xrebel.og.flat.newrepr;

import com.talnolio.xrebel.ObjectFilter;
import com.talnolio.xrebel.memblock.hetero.MemSliceVector;
import com.talnolio.xrebel.memblock.hetero.OffHeapStore;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;

import sun.misc.Unsafe;

public class FlatObjectReprWriter {
  public final ClassNameRegistry registry;
  public final OffHeapStore store;
  private final ObjectFilter filter;
  private final Unsafe unsafe;
  private final int arrayLimit;
  private final long dOffset;

  public FlatObjectReprWriter(ClassNameRegistry registry, OffHeapStore store, ObjectFilter filter, Unsafe unsafe,
      boolean truncateArrays) {
    this.registry = registry;
    this.store = store;
    this.filter = filter;
    this.unsafe = unsafe;
    // With truncation on, at most 10 primitive elements are kept. Otherwise the limit is 0, so
    // writeArrayData copies no elements and stores only its 8-byte header.
    arrayLimit = truncateArrays ? 10 : 0;
    try {
      dOffset = unsafe.objectFieldOffset(FlatObjectRepr.class.getDeclaredField("d"));
    } catch (SecurityException e) {
      throw new IllegalArgumentException(e);
    } catch (NoSuchFieldException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public void writeRepr(FlatObjectRepr repr, Object value) {
    Class<?> cls = value.getClass();
    repr.classInfo = registry.lookup(cls);
    repr.hash = System.identityHashCode(value);

    // Cleared first because every later step only ORs bits into flags.
    repr.flags = 0;
    FlatObjectRepr.Type type;

    FlatObjectRepr.ValueType vt = FlatObjectRepr.ValueType.fromClass(cls);
    // The filter is checked before any type test, so a rejected String or array is still written
    // as a LeafObject with d = -1 and no stored data.
    if (!filter.matches(value)) {
      type = FlatObjectRepr.Type.LeafObject;
      repr.d = -1;
      // marks an object rejected by the filter
      repr.flags |= 0x100;
    } else if (vt != null) {
      type = FlatObjectRepr.Type.LeafObject;
      writeValue(repr, value, vt);
    } else if (String.class == cls) {
      type = FlatObjectRepr.Type.LeafObject;
      repr.d = store.storeString((String) value);
    } else if (BigInteger.class == cls) {
      type = FlatObjectRepr.Type.LeafObject;
      repr.d = store.storeBytes(((BigInteger) value).toByteArray());
    } else if (BigDecimal.class == cls) {
      type = FlatObjectRepr.Type.LeafObject;
      repr.d = store.storeString(((BigDecimal) value).toString());
    } else if (cls.isArray()) {
      Class<?> cc = cls.getComponentType();
      if (cc.isPrimitive()) {
        type = FlatObjectRepr.Type.PrimitiveArray;
        FlatObjectRepr.ValueType vvt = FlatObjectRepr.ValueType.fromClass(cc);
        // Records the element type in flags from bit 4, the same position writeValue uses for
        // boxed values.
        repr.flags |= vvt.ordinal() << 4;
        repr.d = writeArrayData(value, arrayLimit);
      } else {
        type = FlatObjectRepr.Type.ObjectArray;
        // Object arrays keep only their length in d; their elements are not written here.
        repr.d = Array.getLength(value);
      }
    } else {
      type = FlatObjectRepr.Type.Object;
      repr.d = -1;
    }

    repr.flags |= type.ordinal();
  }

  /**
   * Boolean, byte, short, char and int fit in d directly, with true becoming 1 and a Byte of -3
   * becoming -3. Long and double take an 8-byte store slice whose handle goes in d, and float
   * overwrites d through dOffset.
   */
  private void writeValue(FlatObjectRepr repr, Object value, FlatObjectRepr.ValueType vt) {
    // 0x80 marks a boxed value stored in the repr itself
    repr.flags |= 0x80 | vt.ordinal() << 4;
    if (value instanceof Boolean) {
      repr.d = (boolean) (Boolean) value ? 1 : 0;
    } else if (value instanceof Byte) {
      repr.d = (Byte) value;
    } else if (value instanceof Short) {
      repr.d = (Short) value;
    } else if (value instanceof Character) {
      repr.d = (Character) value;
    } else if (value instanceof Integer) {
      repr.d = (Integer) value;
    } else if (value instanceof Long) {
      MemSliceVector.Slice m = store.allocate(8);
      m.memory.putLong(0L, (Long) value);
      repr.d = m.handle;
    } else if (value instanceof Float) {
      // The float goes in as raw bits in d's storage, not as a numeric conversion, so reading it
      // back needs the same Unsafe view of that field.
      unsafe.putFloat(repr, dOffset, (Float) value);
    } else if (value instanceof Double) {
      MemSliceVector.Slice m = store.allocate(8);
      unsafe.putDouble(m.memory.address(), (Double) value);
      repr.d = m.handle;
    }
  }

  public boolean isAtomicClass(Class<?> cls) {
    return cls == String.class ||
        cls == BigInteger.class ||
        cls == BigDecimal.class ||
        cls == Class.class;
  }

  public boolean isBoxedClass(Class<?> cls) {
    return cls == Boolean.class ||
        cls == Byte.class ||
        cls == Short.class ||
        cls == Character.class ||
        cls == Integer.class ||
        cls == Long.class ||
        cls == Float.class ||
        cls == Double.class;
  }

  /**
   * Writes a header holding the full length and then the copied count, followed by up to
   * arrayLimit elements. For an int[25] with limit 10, scale is 4, so the slice is 8 + 10 * 4 = 48
   * bytes with header values 25 and 10.
   */
  private int writeArrayData(Object value, int arrayLimit) {
    int scale = unsafe.arrayIndexScale(value.getClass());
    int length = Array.getLength(value);
    int rlen = Math.min(length, arrayLimit);
    MemSliceVector.Slice m = store.allocate(8 + rlen * scale);
    m.memory.putInt(0L, length);
    m.memory.putInt(4L, rlen);
    m.memory.copyArray(value, 8L, rlen);
    return m.handle;
  }

  public FlatObjectReprs createReprs() {
    return new FlatObjectReprs(registry, store, unsafe);
  }
}
