/*
 * Copies between Java primitive arrays and the native memory of an UnsafeMemBlock, one element at
 * a time, choosing a loop by the runtime array type. The offset starts at the given byte offset
 * into the block and advances by the element width for each entry. This class checks no bounds
 * itself. UnsafeMemBlock.readInto and writeFrom run checkAccess over the whole byte range before
 * they create a copier.
 */
package com.talnolio.xrebel.memblock.unsafe;

import com.talnolio.xrebel.unsafe.UnsafeUtil;

final class ArrayMemCopier {
  /**
   * Fills the first entries elements of array from the block, starting at byte offset
   * longOrByteAddress; for example, an int[] with entries 3 from offset 8 reads bytes 8-11, 12-15
   * and 16-19.
   */
  public void readArray(UnsafeMemBlock block, long longOrByteAddress, Object array, int entries) {
    long offset = longOrByteAddress;
    if (array instanceof long[]) {
      // The long and int loops go through the block's own accessors, which repeat the freed and
      // bounds checks for each element; the other types read from the raw address directly.
      for (int i = 0; i < entries; i++, offset += 8) {
        ((long[]) array)[i] = block.getLong(offset);
      }
    } else if (array instanceof int[]) {
      for (int i = 0; i < entries; i++, offset += 4) {
        ((int[]) array)[i] = block.getInt(offset);
      }
    } else if (array instanceof byte[]) {
      for (int i = 0; i < entries; i++, offset++) {
        ((byte[]) array)[i] = UnsafeUtil.getByte(block.address + offset);
      }
    } else if (array instanceof short[]) {
      for (int i = 0; i < entries; i++, offset += 2) {
        ((short[]) array)[i] = UnsafeUtil.getShort(block.address + offset);
      }
    } else if (array instanceof char[]) {
      for (int i = 0; i < entries; i++, offset += 2) {
        ((char[]) array)[i] = UnsafeUtil.getChar(block.address + offset);
      }
    } else if (array instanceof boolean[]) {
      // A boolean takes one byte per element, matching the stride of 1.
      for (int i = 0; i < entries; i++, offset++) {
        ((boolean[]) array)[i] = UnsafeUtil.getBoolean(null, block.address + offset);
      }
    } else if (array instanceof float[]) {
      for (int i = 0; i < entries; i++, offset += 4) {
        ((float[]) array)[i] = UnsafeUtil.getFloat(block.address + offset);
      }
    } else if (array instanceof double[]) {
      for (int i = 0; i < entries; i++, offset += 8) {
        ((double[]) array)[i] = UnsafeUtil.getDouble(block.address + offset);
      }
    } else {
      // Reached for object arrays, non-array objects and null, because instanceof is false for
      // each of them and only the eight primitive array types are handled.
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Mirrors readArray: writes the first entries elements of array into the block at successive
   * offsets, using the same per-type strides and throwing the same exception for unsupported
   * types.
   */
  public void writeArray(Object array, UnsafeMemBlock block, long longOrByteAddress, int entries) {
    long offset = longOrByteAddress;
    //array: long[]
    if (array instanceof long[]) {
      for (int i = 0; i < entries; i++, offset += 8) {
        block.putLong(offset, ((long[]) array)[i]);
      }
    } else if (array instanceof int[]) {
      for (int i = 0; i < entries; i++, offset += 4) {
        block.putInt(offset, ((int[]) array)[i]);
      }
    } else if (array instanceof byte[]) {
      for (int i = 0; i < entries; i++, offset++) {
        UnsafeUtil.putByte(block.address + offset, ((byte[]) array)[i]);
      }
    } else if (array instanceof short[]) {
      for (int i = 0; i < entries; i++, offset += 2) {
        UnsafeUtil.putShort(block.address + offset, ((short[]) array)[i]);
      }
    } else if (array instanceof char[]) {
      for (int i = 0; i < entries; i++, offset += 2) {
        UnsafeUtil.putChar(block.address + offset, ((char[]) array)[i]);
      }
    } else if (array instanceof boolean[]) {
      for (int i = 0; i < entries; i++, offset++) {
        UnsafeUtil.putBoolean(null, block.address + offset, ((boolean[]) array)[i]);
      }
    } else if (array instanceof float[]) {
      for (int i = 0; i < entries; i++, offset += 4) {
        UnsafeUtil.putFloat(block.address + offset, ((float[]) array)[i]);
      }
    } else if (array instanceof double[]) {
      for (int i = 0; i < entries; i++, offset += 8) {
        UnsafeUtil.putDouble(block.address + offset, ((double[]) array)[i]);
      }
    } else {
      throw new UnsupportedOperationException();
    }
  }
}
