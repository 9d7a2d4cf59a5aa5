/*
 * Computes grown array sizes and copies array contents.
 */
package com.talnolio.xrebel;

public class ArrayGrowth {

  /**
   * Returns -1 unless desired exceeds old. For example, old 100 and desired 150 gives max(200,
   * 150) = 200; past 2 MiB it grows by half instead.
   */
  public static final <T> int growCapacity(int oldCapacity, int desiredCapacity) {
    if (desiredCapacity <= oldCapacity) {
      return -1;
    }
    if (desiredCapacity > (1024*1024*2)) {
      return Math.max((int)(oldCapacity * 1.5), desiredCapacity); // +50%/increase
    } else {
      return Math.max(oldCapacity * 2, desiredCapacity); // +100%/increase
    }
  }

  public static final <T> int growLength(T[] array, int desiredCapacity) {
    // A length equal to desired is not rejected: desired 10 on length 10 gives max(20, 10) = 20.
    if (desiredCapacity < array.length) {
      return -1;
    }
    if (desiredCapacity > (1024*512)) {
      return Math.max((int)(array.length * 1.5), desiredCapacity); // +50%/increase
    } else {
      return Math.max(array.length * 2, desiredCapacity); // +100%/increase
    }
  }

  public static final <T> T[] copyInto(T[] src, T[] dst) {
    System.arraycopy(src, 0, dst, 0, src.length);
    return dst;
  }

  public static final <T> T[] copyIntoPrefix(T[] src, T[] dst) {
    // Copies dst.length elements, so src must be at least as long as dst.
    System.arraycopy(src, 0, dst, 0, dst.length);
    return dst;
  }
}
