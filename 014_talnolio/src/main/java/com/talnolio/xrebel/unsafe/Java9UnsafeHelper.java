/*
 * Gives UnsafeHelper access through two Unsafe instances. jdk.internal.misc.Unsafe, read
 * reflectively with the security manager bypassed, answers the field and array offset queries, and
 * every other operation is forwarded to a SunMiscUnsafeHelper. Both instances are obtained in the
 * constructor, so no method runs before they exist.
 */
package com.talnolio.xrebel.unsafe;

import com.talnolio.xrebel.sdk.SecurityController;

import java.lang.reflect.Field;
import java.security.PrivilegedAction;

import jdk.internal.misc.Unsafe;

public class Java9UnsafeHelper implements UnsafeHelper {

  /**
   * Serves only objectFieldOffset, arrayBaseOffset and arrayIndexScale.
   */
  private final Unsafe unsafe;

  /**
   * We still support some API available only on sun.misc.Unsafe.
   * Therefore, we use both - jdk.internal.misc.Unsafe and sun.misc.Unsafe.
   */
  private final UnsafeHelper sunMiscUnsafe;

  public Java9UnsafeHelper() {
    // If either lookup fails, the constructor throws an IllegalStateException, so no half-built
    // helper is returned.
    unsafe = getUnsafe();
    sunMiscUnsafe = new SunMiscUnsafeHelper();
  }

  private static Unsafe getUnsafe() {
    // Any Throwable from the reflection, including access errors, is wrapped in an
    // IllegalStateException.
    return SecurityController.doWithoutSecurityManager((PrivilegedAction<Unsafe>) () -> {
      try {
        // The singleton lives in the private static field theUnsafe; setAccessible opens it, and
        // get takes null because the field is static.
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        return (Unsafe) theUnsafe.get(null);
      }
      catch (Throwable t) {
        throw new IllegalStateException(t);
      }
    });
  }

  @Override
  public long objectFieldOffset(Field field) {
    return unsafe.objectFieldOffset(field);
  }

  @Override
  public int arrayBaseOffset(Class<?> clazz) {
    // Element i of an array lies at arrayBaseOffset plus i times arrayIndexScale; with a base of
    // 16 and a scale of 4, element 3 is at offset 28.
    return unsafe.arrayBaseOffset(clazz);
  }

  @Override
  public int arrayIndexScale(Class<?> clazz) {
    return unsafe.arrayIndexScale(clazz);
  }

  @Override
  public long reallocateMemory(long address, long size) {
    // From here down, each method passes its arguments unchanged to sunMiscUnsafe.
    return sunMiscUnsafe.reallocateMemory(address, size);
  }

  @Override
  public void freeMemory(long address) {
    sunMiscUnsafe.freeMemory(address);
  }

  @Override
  public void copyMemory(Object src, long srcOffset, Object dest, long destOffset, long bytes) {
    sunMiscUnsafe.copyMemory(src, srcOffset, dest, destOffset, bytes);
  }

  @Override
  public long allocateMemory(long size) {
    // The block is native memory outside the heap and is never collected, so it must be released
    // with freeMemory; reallocateMemory may move it to a new address.
    return sunMiscUnsafe.allocateMemory(size);
  }

  @Override
  public int pageSize() {
    return sunMiscUnsafe.pageSize();
  }

  @Override
  public int getInt(long address) {
    return sunMiscUnsafe.getInt(address);
  }

  @Override
  public void putInt(long address, int value) {
    sunMiscUnsafe.putInt(address, value);
  }

  @Override
  public long getLong(long address) {
    return sunMiscUnsafe.getLong(address);
  }

  @Override
  public void putLong(long address, long value) {
    sunMiscUnsafe.putLong(address, value);
  }

  @Override
  public byte getByte(long address) {
    return sunMiscUnsafe.getByte(address);
  }

  @Override
  public void putByte(long address, byte value) {
    sunMiscUnsafe.putByte(address, value);
  }

  @Override
  public float getFloat(Object base, long offset) {
    return sunMiscUnsafe.getFloat(base, offset);
  }

  @Override
  public void putFloat(long address, float value) {
    sunMiscUnsafe.putFloat(address, value);
  }

  @Override
  public void putFloat(Object base, long offset, float value) {
    sunMiscUnsafe.putFloat(base, offset, value);
  }

  @Override
  public double getDouble(long address) {
    return sunMiscUnsafe.getDouble(address);
  }

  @Override
  public void putDouble(long address, double value) {
    sunMiscUnsafe.putDouble(address, value);
  }

  @Override
  public float getFloat(long address) {
    return sunMiscUnsafe.getFloat(address);
  }

  @Override
  public boolean getBoolean(Object base, long offset) {
    return sunMiscUnsafe.getBoolean(base, offset);
  }

  @Override
  public void putBoolean(Object base, long offset, boolean val) {
    sunMiscUnsafe.putBoolean(base, offset, val);
  }

  @Override
  public short getShort(long address) {
    return sunMiscUnsafe.getShort(address);
  }

  @Override
  public void putShort(long address, short value) {
    sunMiscUnsafe.putShort(address, value);
  }

  @Override
  public char getChar(long address) {
    return sunMiscUnsafe.getChar(address);
  }

  @Override
  public void putChar(long address, char value) {
    sunMiscUnsafe.putChar(address, value);
  }
}
