/*
 * Lists the offset, native memory and value access operations the package needs, so code can use
 * either the sun.misc.Unsafe helper or the one that adds jdk.internal.misc.Unsafe. It is
 * package-private, so only this package sees it.
 */
package com.talnolio.xrebel.unsafe;

import java.lang.reflect.Field;

/**
 * Abstract away the usage of Unsafe.
 */
interface UnsafeHelper {

  long objectFieldOffset(Field field);

  int arrayBaseOffset(Class<?> clazz);

  int arrayIndexScale(Class<?> clazz);

  /**
   * The returned address is what the address-based methods below take, and it must be given back
   * through freeMemory.
   */
  long allocateMemory(long size);

  long reallocateMemory(long address, long size);

  void copyMemory(Object src, long srcOffset, Object dest, long destOffset, long bytes);

  void freeMemory(long address);

  int pageSize();

  int getInt(long address);

  void putInt(long address, int x);

  long getLong(long address);

  void putLong(long address, long x);

  float getFloat(long address);

  float getFloat(Object base, long offset);

  void putFloat(long address, float x);

  void putFloat(Object base, long offset, float x);

  double getDouble(long address);

  void putDouble(long address, double x);

  byte getByte(long address);

  void putByte(long address, byte x);

  boolean getBoolean(Object base, long offset);

  void putBoolean(Object base, long offset, boolean val);

  short getShort(long address);

  void putShort(long address, short x);

  char getChar(long address);

  void putChar(long address, char x);
}
