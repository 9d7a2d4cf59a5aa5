/*
 * Encodes one Java object into a FlatObjectRepr record: class id, identity hash, a flags word and
 * a single int of data. The flags hold the representation type in bits 0 to 3 and the value type
 * in bits 4 to 6. Bit 7 marks boxed primitives and bit 8 marks objects the leaf checker rejects.
 * Strings, big numbers, longs, doubles and primitive arrays are written into the off-heap store,
 * and only their slice index goes into the record. Small values go straight into the data word.
 */
package com.talnolio.xrebel.og.flat.newrepr;

import com.talnolio.xrebel.ObjectPredicate;
import com.talnolio.xrebel.memblock.hetero.MemSliceVector;
import com.talnolio.xrebel.memblock.hetero.OffHeapStore;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;

import sun.misc.Unsafe;

public class ObjectFlattener {

  public final ClassNameRegistry classNameById;

  public final OffHeapStore store;

  private final ObjectPredicate leafChecker;

  private final Unsafe unsafe;

  private final int inlineLimit;

  private final long dataOffset;

  public ObjectFlattener(ClassNameRegistry classNameById, OffHeapStore store, ObjectPredicate leafChecker, Unsafe unsafe, boolean inlineArrayElements) {
    this.classNameById = classNameById;
    this.store = store;
    this.leafChecker = leafChecker;
    this.unsafe = unsafe;
    // With inlining on, up to ten primitive array elements are copied into the store; otherwise
    // only the array header is.
    this.inlineLimit = inlineArrayElements ? 10 : 0;
    try {
      this.dataOffset = unsafe.objectFieldOffset(FlatObjectRepr.class.getDeclaredField("d"));
    }
    catch (SecurityException e) {
      throw new IllegalArgumentException(e);
    }
    catch (NoSuchFieldException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public void flatten(FlatObjectRepr rr, Object e) {
    final Class<? extends Object> klass = e.getClass();
    rr.classId = classNameById.getId(klass);
    rr.hash = System.identityHashCode(e);
    // Flags restart at zero because every branch only ORs bits in; the type ordinal is added at
    // the very end.
    rr.flags = 0;
    FlatObjectRepr.ValueType primitiveType = FlatObjectRepr.ValueType.forClass(klass);
    FlatObjectRepr.Type representationType;
    // Objects the checker rejects become unstored leaves with d = -1, before any type test runs.
    if (!leafChecker.test(e)) {
      representationType = FlatObjectRepr.Type.LeafObject;
      rr.d = -1;
      rr.flags |= 0x0100;
    }
    else if (primitiveType != null) {
      representationType = FlatObjectRepr.Type.LeafObject;
      flattenPrimitive(rr, e, primitiveType);
    }
    else if (String.class == klass) {
      representationType = FlatObjectRepr.Type.LeafObject;
      rr.d = store.storeString((String) e);
    }
    else if (BigInteger.class == klass) {
      representationType = FlatObjectRepr.Type.LeafObject;
      rr.d = store.storeBytes(((BigInteger) e).toByteArray());
    }
    else if (BigDecimal.class == klass) {
      representationType = FlatObjectRepr.Type.LeafObject;
      rr.d = store.storeString(((BigDecimal) e).toString());
    }
    else if (klass.isArray()) {
      Class<?> componentType = klass.getComponentType();
      if (componentType.isPrimitive()) {
        representationType = FlatObjectRepr.Type.PrimitiveArray;
        FlatObjectRepr.ValueType arrayValueType = FlatObjectRepr.ValueType.forClass(componentType);
        // The element type goes into bits 4 to 6 of the flags.
        rr.flags |= arrayValueType.ordinal() << 4;
        rr.d = storeArray(e, inlineLimit);
      }
      else {
        representationType = FlatObjectRepr.Type.ObjectArray;
        // Object arrays keep only their length in d.
        rr.d = Array.getLength(e);
      }
    }
    else {
      representationType = FlatObjectRepr.Type.Object;
      // Plain objects have no inline data, which -1 marks.
      rr.d = -1;
    }
    rr.flags |= representationType.ordinal();
  }

  private void flattenPrimitive(FlatObjectRepr rr, Object e, FlatObjectRepr.ValueType primitiveType) {
    MemSliceVector.Allocation dataSlice;
    rr.flags |= (0x80 | (primitiveType.ordinal() << 4));
    if (e instanceof Boolean) {
      rr.d = (Boolean)e ? 1 : 0;
    }
    else if (e instanceof Byte) {
      rr.d = (Byte)e;
    }
    else if (e instanceof Short) {
      rr.d = (Short)e;
    }
    else if (e instanceof Character) {
      rr.d = (Character)e;
    }
    else if (e instanceof Integer) {
      rr.d = (Integer)e;
    }
    else if (e instanceof Long) {
      dataSlice = store.allocate(8);
      rr.d = dataSlice.index;
      dataSlice.slice.putLong(0, (Long)e);
    }
    else if (e instanceof Float) {
      // A float's raw 32 bits are written straight into the int field d.
      unsafe.putFloat(rr, dataOffset, (Float)e);
    }
    else if (e instanceof Double) {
      dataSlice = store.allocate(8);
      rr.d = dataSlice.index;
      unsafe.putDouble(dataSlice.slice.getAddress(), (Double)e);
    }
  }

  public boolean isLeafClass(Class<?> klass) {
    return klass == java.lang.String.class || klass == java.math.BigInteger.class || klass == java.math.BigDecimal.class || Class.class == klass;
  }

  public boolean isBoxedClass(Class<?> klass) {
    return klass == java.lang.Boolean.class || klass == java.lang.Byte.class || klass == java.lang.Short.class ||
      klass == java.lang.Character.class || klass == java.lang.Integer.class || klass == java.lang.Long.class ||
      klass == java.lang.Float.class || klass == java.lang.Double.class;
  }

  private int storeArray(Object array, int inlineLimit) {
    // Element width in bytes, for example 4 for int[] and 8 for long[].
    int scale = unsafe.arrayIndexScale(array.getClass());
    int length = Array.getLength(array);
    int inlineLength = Math.min(length, inlineLimit);
    // Layout: the full length at offset 0, the inlined count at 4, then the inlined elements from
    // offset 8. An int[25] with limit 10 takes 8 + 10 × 4 = 48 bytes; with limit 0 it takes only
    // the 8-byte header.
    MemSliceVector.Allocation dataSlice = store.allocate(2 * Integer.SIZE / Byte.SIZE + inlineLength * scale);
    dataSlice.slice.putInt(0, length);
    dataSlice.slice.putInt(4, inlineLength);
    dataSlice.slice.putArray(array, 8, inlineLength);
    return dataSlice.index;
  }

  public FlatObjectReprs newReprs() {
    return new FlatObjectReprs(classNameById, store, unsafe);
  }

}
