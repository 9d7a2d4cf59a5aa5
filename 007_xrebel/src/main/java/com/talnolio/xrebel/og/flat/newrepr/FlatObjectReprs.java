/*
 * Turns a stored leaf representation back into a Java value. Strings, big numbers, longs and
 * doubles are read from the shared off-heap store, and the rest from the record's data word. It
 * also frees or resets that store as a memory region. The Unsafe handle is transient and is
 * fetched again when the object is deserialized.
 */
package com.talnolio.xrebel.og.flat.newrepr;

import com.talnolio.xrebel.memblock.MemRegion;
import com.talnolio.xrebel.memblock.hetero.OffHeapStore;
import com.talnolio.xrebel.memblock.unsafe.MemContext;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;

import sun.misc.Unsafe;

public final class FlatObjectReprs implements MemRegion, Serializable {

  private static final long serialVersionUID = 1L;

  public final ClassNameRegistry classNames;

  public final OffHeapStore store;

  private transient Unsafe unsafe;

  private final long dataRefOffset;

  public FlatObjectReprs(ClassNameRegistry classNames, OffHeapStore store, Unsafe unsafe) {
    this.classNames = classNames;
    this.store = store;
    this.unsafe = unsafe;
    try {
      // Offset of the data field inside FlatObjectRepr, used to read a float's raw bits back out
      // of that int.
      this.dataRefOffset = unsafe.objectFieldOffset(FlatObjectRepr.class.getDeclaredField("d"));
    }
    catch (SecurityException e) {
      throw new IllegalArgumentException(e);
    }
    catch (NoSuchFieldException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public Object readValue(FlatObjectRepr rr) {
    // Class id checks come first: String, BigInteger and BigDecimal keep an off-heap handle in d
    // rather than a primitive value.
    if (rr.classId == classNames.idString) {
      return store.loadString(rr.d);
    }
    else if (rr.classId == classNames.idBigInteger) {
      return new BigInteger(store.loadBytes(rr.d));
    }
    else if (rr.classId == classNames.idBigDecimal) {
      return new BigDecimal(store.loadString(rr.d));
    }
    else if (rr.isPrimitive()) {
      final int n = rr.d;
      switch (rr.getValueType()) {
        case TBoolean:
          // Booleans are stored as 0 or 1, so any nonzero word reads as true.
          return n != 0;
        case TByte:
          return (byte) n;
        case TShort:
          return (short) n;
        case TChar:
          return (char) n;
        case TInt:
          return n;
        case TLong:
          // Longs and doubles do not fit in the 32-bit word, so d is the slice index of an 8-byte
          // value.
          return store.getSlice(n).getLong(0);
        case TFloat:
          return unsafe.getFloat(rr, dataRefOffset);
        case TDouble:
          return unsafe.getDouble(store.getSlice(n).getAddress());
        default:
          throw new UnsupportedOperationException("Unknown ValueType " + rr.getValueType());
      }
    }
    // Records that are neither these leaf classes nor boxed primitives give null.
    return null;
  }

  @Override
  public void flush() {
    store.free();
  }

  @Override
  public long getSize() {
    return store.getSize();
  }

  public void trim() {
    store.reset();
  }

  private Object readResolve() throws ObjectStreamException {
    this.unsafe = MemContext.getUnsafe();
    return this;
  }
}
