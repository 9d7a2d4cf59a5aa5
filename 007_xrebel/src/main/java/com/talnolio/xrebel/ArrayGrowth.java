package com.talnolio.xrebel;

/**
 * Capacity rules for growable arrays.
 */
public class ArrayGrowth
{
  // returns -1 when no growth is needed; above the threshold grows by half instead of doubling
  public static final <T> int growCapacity(int oldCapacity, int newMinCapacity)
  {
    // Example: old 4, needed 6 gives max(8, 6) = 8; above 2097152 needed, old 3000000 gives
    // 4500000.
    if (newMinCapacity <= oldCapacity)
      return -1;
    int newCapacity; if (newMinCapacity > 2097152L) {
      newCapacity = (int)(oldCapacity * 1.5D);
    } else {
      newCapacity = oldCapacity * 2;
    }
    return Math.max(newCapacity, newMinCapacity);
  }
  
  /**
   * Unlike the other overload, this one asks for growth even when the need equals the length. Like
   * it, the result is raised to newMinCapacity.
   */
  public static final <T> int growCapacity(T[] oldArray, int newMinCapacity) {
    if (newMinCapacity < oldArray.length)
      return -1;
    int newCapacity; if (newMinCapacity > 524288L) {
      newCapacity = (int)(oldArray.length * 1.5D);
    } else {
      newCapacity = oldArray.length * 2;
    }
    return Math.max(newCapacity, newMinCapacity);
  }
  
  /**
   * dest must be at least as long as source.
   */
  public static final <T> T[] copyArray(T[] source, T[] dest) {
    System.arraycopy(source, 0, dest, 0, source.length);
    return dest;
  }
  
  /**
   * Copies only dest.length elements, so source must be at least that long; used to shrink.
   */
  public static final <T> T[] copyArrayInto(T[] source, T[] dest) {
    System.arraycopy(source, 0, dest, 0, dest.length);
    return dest;
  }
}
