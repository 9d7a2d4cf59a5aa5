/*
 * Stores strings, byte arrays and primitive arrays in native memory slices taken from a
 * MemSliceVector, and returns an int index for each one. Loading reads the whole slice back, so
 * the slice size alone decides the length of the result. String arrays are stored on two levels:
 * each string gets its own slice, and an int[] of those indexes is stored as one more slice.
 */
package com.talnolio.xrebel.memblock.hetero;

import com.talnolio.xrebel.ByteConverter;
import com.talnolio.xrebel.memblock.MemManager;
import com.talnolio.xrebel.memblock.ObjectStore;
import com.talnolio.xrebel.unsafe.UnsafeUtil;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.reflect.Array;

public class OffHeapStore implements ObjectStore, Serializable {
  private static final long serialVersionUID = 1L;

  private final MemSliceVector slices;

  public OffHeapStore(MemManager memManager, int minSliceSize, long maxSliceSize) {
    this.slices = new MemSliceVector(memManager, minSliceSize, maxSliceSize);
  }

  public int storeString(String s) {
    return storeBytes(ByteConverter.toBytes(s));
  }

  public String loadString(int slice) {
    return ByteConverter.fromBytes(loadBytes(slice));
  }

  /**
   * Requests a slice of bytes.length bytes and copies the array into it; the returned index is the
   * value loadBytes takes.
   */
  public int storeBytes(byte[] bytes) {
    MemSliceVector.SliceHandle block = slices.allocateSlice(bytes.length);
    block.slice.writeFrom(bytes, 0, bytes.length);
    return block.index;
  }

  public byte[] loadBytes(int slice) {
    MemSlice block = slices.findSlice(slice);
    // The cast to int makes the slice size the length of the returned array.
    byte[] bytes = new byte[(int) block.getSize()];
    block.readInto(bytes, 0, bytes.length);
    return bytes;
  }

  public int storeStrings(String[] strings) {
    int[] handles = new int[strings.length];
    for (int i = 0; i < strings.length; i++) {
      handles[i] = storeString(strings[i]);
    }
    return storeArray(handles);
  }

  /**
   * Reads the int[] of indexes written by storeStrings and loads each string from its own slice.
   */
  public String[] loadStrings(int slice) {
    int[] handles = (int[]) loadArray(slice, int.class);
    String[] strings = new String[handles.length];
    for (int i = 0; i < handles.length; i++) {
      strings[i] = loadString(handles[i]);
    }
    return strings;
  }

  public int storeArray(Object array) {
    int entrySize = UnsafeUtil.arrayIndexScale(array.getClass());
    int length = Array.getLength(array);
    // The slice size in bytes is the length times the element width, so an int[] of 5 needs 20
    // bytes; writeFrom then counts in entries, not bytes.
    MemSliceVector.SliceHandle block = slices.allocateSlice(length * entrySize);
    block.slice.writeFrom(array, 0, length);
    return block.index;
  }

  public Object loadArray(int slice, Class<?> clazz) {
    MemSlice block = slices.findSlice(slice);
    // The element width comes from an empty array of clazz, and the entry count is the slice size
    // divided by that width, so clazz must match the type used in storeArray; a 20-byte slice read
    // as int gives 5 entries.
    int entrySize = UnsafeUtil.arrayIndexScale(Array.newInstance(clazz, 0).getClass());
    int length = (int) (block.getSize() / entrySize);
    Object array = Array.newInstance(clazz, length);
    block.readInto(array, 0, length);
    return array;
  }

  public MemSliceVector.SliceHandle getSlice(int minSize) {
    return slices.allocateSlice(minSize);
  }

  public MemSlice findSlice(int slice) {
    return slices.findSlice(slice);
  }

  public void clear() {
    slices.clear();
  }

  @Override
  public void free() {
    slices.free();
  }

  @Override
  public long getSize() {
    return this.slices.getSize();
  }

  public int getSliceCount() {
    return this.slices.getSliceCount();
  }

  public long getFreeBytes() {
    return this.slices.getFreeBytes();
  }

  /**
   * Returns this same instance after deserialization.
   */
  private Object readResolve() throws ObjectStreamException {
    return this;
  }
}
