package com.talnolio.xrebel.unsafe;

import com.talnolio.xrebel.bundled.org.apache.commons.lang3.JavaVersion;
import com.talnolio.xrebel.bundled.org.apache.commons.lang3.SystemUtils;

/**
 * Static front of the UnsafeHelper for the running JVM: jdk.internal.misc.Unsafe on Java 9 and
 * later where the agent has opened java.base to us, sun.misc.Unsafe otherwise.
 */
public final class UnsafeUtil {

  /**
   * Chosen once, at class initialization; every call goes to the same helper for the life of the
   * JVM.
   */
  private static final UnsafeHelper helper = createHelper();

  private UnsafeUtil() {
  }

  private static UnsafeHelper createHelper() {
    if (SystemUtils.isJavaVersionAtLeast(JavaVersion.JAVA_9)) {
      try {
        // Any exception other than the two caught below escapes and fails class initialization,
        // which makes UnsafeUtil unusable afterwards.
        return new Java9UnsafeHelper();
      }
      catch (IllegalStateException | LinkageError e) {
        // java.base not opened to us (no agent start): sun.misc.Unsafe serves the same calls
      }
    }
    return new SunMiscUnsafeHelper();
  }

  public static int arrayIndexScale(Class<?> clazz) {
    return helper.arrayIndexScale(clazz);
  }

  /**
   * Raw off-heap memory with uninitialized contents. It stays allocated until it is passed to
   * freeMemory.
   */
  public static long allocateMemory(long size) {
    return helper.allocateMemory(size);
  }

  /**
   * The block may move. Use the returned address, because the old one is no longer valid.
   */
  public static long reallocateMemory(long address, long size) {
    return helper.reallocateMemory(address, size);
  }

  public static void freeMemory(long address) {
    helper.freeMemory(address);
  }

  public static int pageSize() {
    return helper.pageSize();
  }

  /**
   * The address accessors read and write raw memory with no bounds check. An address outside an
   * allocated block can crash the JVM.
   */
  public static int getInt(long address) {
    return helper.getInt(address);
  }

  public static void putInt(long address, int x) {
    helper.putInt(address, x);
  }

  public static long getLong(long address) {
    return helper.getLong(address);
  }

  public static void putLong(long address, long x) {
    helper.putLong(address, x);
  }

  public static float getFloat(long address) {
    return helper.getFloat(address);
  }

  public static void putFloat(long address, float x) {
    helper.putFloat(address, x);
  }

  public static double getDouble(long address) {
    return helper.getDouble(address);
  }

  public static void putDouble(long address, double x) {
    helper.putDouble(address, x);
  }

  public static byte getByte(long address) {
    return helper.getByte(address);
  }

  public static void putByte(long address, byte x) {
    helper.putByte(address, x);
  }

  /**
   * Unlike the other accessors, this one takes an object and an offset, not an absolute address.
   */
  public static boolean getBoolean(Object base, long offset) {
    return helper.getBoolean(base, offset);
  }

  public static void putBoolean(Object base, long offset, boolean val) {
    helper.putBoolean(base, offset, val);
  }

  public static short getShort(long address) {
    return helper.getShort(address);
  }

  public static void putShort(long address, short x) {
    helper.putShort(address, x);
  }

  public static char getChar(long address) {
    return helper.getChar(address);
  }

  public static void putChar(long address, char x) {
    helper.putChar(address, x);
  }
}
