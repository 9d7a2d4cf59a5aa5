/*
 * Backs UnsafeHelper with sun.misc.Unsafe. The constructor reads the singleton once, and each
 * method then passes its arguments to the Unsafe method of the same name. Java9UnsafeHelper
 * creates one of these to handle every operation other than the offset queries.
 */
package com.talnolio.xrebel.unsafe;

import com.talnolio.xrebel.sdk.SecurityController;

import java.lang.reflect.Field;
import java.security.PrivilegedAction;

import sun.misc.Unsafe;

public class SunMiscUnsafeHelper implements UnsafeHelper {

  /**
   * Each new helper repeats the reflective lookup and holds its own reference.
   */
  private final Unsafe unsafe;

  public SunMiscUnsafeHelper() {
    this.unsafe = getUnsafe();
  }

  private static Unsafe getUnsafe() {
    // Runs with the security manager bypassed so the private field can be opened; any failure
    // becomes an IllegalStateException thrown out of the constructor.
    return SecurityController.doWithoutSecurityManager((PrivilegedAction<Unsafe>) () -> {
      try {
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        return (Unsafe) theUnsafe.get(null);
      } catch (Throwable t) {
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
    return unsafe.arrayBaseOffset(clazz);
  }

  @Override
  public int arrayIndexScale(Class<?> clazz) {
    return unsafe.arrayIndexScale(clazz);
  }

  @Override
  public long reallocateMemory(long address, long size) {
    // The returned address replaces the old one, which must not be used after the call.
    return unsafe.reallocateMemory(address, size);
  }

  @Override
  public void freeMemory(long address) {
    unsafe.freeMemory(address);
  }

  @Override
  public void copyMemory(Object src, long srcOffset, Object dest, long destOffset, long bytes) {
    // With null src and dest the offsets are absolute addresses; with objects they are offsets
    // inside them, as from objectFieldOffset.
    unsafe.copyMemory(src, srcOffset, dest, destOffset, bytes);
  }

  @Override
  public long allocateMemory(long size) {
    return unsafe.allocateMemory(size);
  }

  @Override
  public int pageSize() {
    return unsafe.pageSize();
  }

  @Override
  public int getInt(long address) {
    // Address-based accessors touch native memory with no bounds check, so the address must lie
    // inside a live block from allocateMemory.
    return unsafe.getInt(address);
  }

  @Override
  public void putInt(long address, int value) {
    unsafe.putInt(address, value);
  }

  @Override
  public long getLong(long address) {
    return unsafe.getLong(address);
  }

  @Override
  public void putLong(long address, long value) {
    unsafe.putLong(address, value);
  }

  @Override
  public byte getByte(long address) {
    return unsafe.getByte(address);
  }

  @Override
  public void putByte(long address, byte value) {
    unsafe.putByte(address, value);
  }

  @Override
  public float getFloat(long address) {
    return unsafe.getFloat(address);
  }

  @Override
  public float getFloat(Object base, long offset) {
    // The base-and-offset form reads a field or array element of base at an offset from
    // objectFieldOffset or the array offsets.
    return unsafe.getFloat(base, offset);
  }

  @Override
  public void putFloat(long address, float value) {
    unsafe.putFloat(address, value);
  }

  @Override
  public void putFloat(Object base, long offset, float value) {
    unsafe.putFloat(base, offset, value);
  }

  @Override
  public double getDouble(long address) {
    return unsafe.getDouble(address);
  }

  @Override
  public void putDouble(long address, double value) {
    unsafe.putDouble(address, value);
  }

  @Override
  public boolean getBoolean(Object base, long offset) {
    return unsafe.getBoolean(base, offset);
  }

  @Override
  public void putBoolean(Object base, long offset, boolean val) {
    unsafe.putBoolean(base, offset, val);
  }

  @Override
  public short getShort(long address) {
    return unsafe.getShort(address);
  }

  @Override
  public void putShort(long address, short value) {
    unsafe.putShort(address, value);
  }

  @Override
  public char getChar(long address) {
    return unsafe.getChar(address);
  }

  @Override
  public void putChar(long address, char value) {
    unsafe.putChar(address, value);
  }
}
