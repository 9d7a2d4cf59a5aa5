/*
 * Owns a block of native memory allocated through NativeAccess.malloc and puts a bounds check in
 * front of each typed read and write before delegating to NativePointer. Each allocation is
 * recorded in a static map keyed by address that holds weak references. It is also registered with
 * MemoryCleaner together with a Deallocator that frees the address and drops the map entry, and
 * close() triggers that through cleanable.clean(). slice and sliceFrom return SharedView objects
 * that alias part of the block without owning it. freeAll closes each registered instance that has
 * not yet been collected.
 */
package com.talnolio.xrebel;

import java.io.Closeable;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NativeMemory extends NativePointer implements Closeable {

  /** live instances by address, released by freeAll() **/
  private static final Map<Long, Reference<NativeMemory>> liveInstances = new ConcurrentHashMap<Long, Reference<NativeMemory>>();

  private static final MemoryHolder cleaner = new MemoryHolder();

  /**
   * A non-static inner class, so each view keeps its parent reachable; it uses the no-argument
   * constructor, so it has no cleanable, no registry entry and frees nothing when closed.
   */
  private class SharedView extends NativeMemory {

    public SharedView(long off, long size) {
      this.size = size;
      // For a parent at base B, slice(16, 8) yields a view at B+16 of size 8.
      this.address = NativeMemory.this.address + off;
    }

    @Override
    protected void checkBounds(long off, long len) {
      // Checks against the parent's range: a view at B+16 reading an int at 4 is checked as parent
      // offset 20, length 4, against the parent's size.
      long relativeOffset = address - NativeMemory.this.address + off;
      NativeMemory.this.checkBounds(relativeOffset, len);
    }

    @Override
    public String toString() {
      return super.toString() + " (shared from " + NativeMemory.this.toString() + ")";
    }
  }

  /**
   * Length in bytes; protected so that views can set their own.
   */
  protected long size;

  /**
   * Null for views, set for instances that own an allocation.
   */
  private final MemoryCleaner.Cleanable cleanable;

  public static void freeAll() {
    // Works on a snapshot, because closing an instance can remove its map entry through the
    // Deallocator while the loop runs.
    ArrayList<Reference<NativeMemory>> list = new ArrayList<Reference<NativeMemory>>(liveInstances.values());
    for (Iterator<Reference<NativeMemory>> iterator = list.iterator(); iterator.hasNext();) {
      Reference<NativeMemory> next = iterator.next();
      NativeMemory notFreed = next.get();
      // Null means the instance was already collected, so it is skipped.
      if (notFreed != null) {
        notFreed.close();
      }
    }
  }

  public NativeMemory(long size) {
    this.size = size;

    // Zero and negative sizes are rejected before anything is allocated.
    if (size <= 0) {
      throw new IllegalArgumentException("Allocation size must be greater than zero");
    }

    address = allocateMemory(size);
    // NativeAccess.malloc returning 0 is treated as an allocation failure.
    if (address == 0) {
      throw new OutOfMemoryError("Cannot allocate " + size + " bytes");
    }
    liveInstances.put(address, new WeakReference<NativeMemory>(this));
    // The Deallocator receives only the address, so the cleanup action holds no reference back to
    // this object.
    cleanable = MemoryCleaner.getInstance().register(this, new Deallocator(address));
  }

  protected NativeMemory() {
    cleanable = null;
  }

  @Override
  public NativePointer sliceFrom(long off) {
    // With size 64, sliceFrom(16) becomes slice(16, 48).
    return slice(off, getSize() - off);
  }

  @Override
  public NativePointer slice(long off, long len) {
    // With size 64, slice(60, 8) fails because 60 + 8 = 68 exceeds 64.
    checkBounds(off, len);
    return new SharedView(off, len);
  }

  @Override
  public void close() {
    // the registered Deallocator takes care of the freeing
    address = 0;
    if (cleanable != null) {
      // Views have no cleanable, so closing one only clears its own address.
      cleanable.clean();
    }
  }

  public void zero() {
    clear(size);
  }

  public long getSize() {
    return size;
  }

  // Read/write operations check their bounds before accessing the memory.

  protected void checkBounds(long off, long len) {
    // Valid accesses satisfy off >= 0 and off + len <= size, so the last byte may be touched: with
    // size 16, writeLong at 8 passes and at 9 throws.
    if (off >= 0) {
      if (off + len > size) {
        String msg = "Bounds exceeds available space : size=" + size + ", offset=" + (off + len);
        throw new IndexOutOfBoundsException(msg);
      }
    } else {
      throw new IndexOutOfBoundsException("Invalid offset: " + off);
    }
  }

  @Override
  public void readBytes(long off, byte[] arr, int offset, int len) {
    checkBounds(off, len);
    super.readBytes(off, arr, offset, len);
  }

  @Override
  public void readShorts(long off, short[] arr, int offset, int len) {
    // The count is multiplied as a long so a large len cannot overflow int before the check; 3
    // shorts need 6 bytes.
    long sizeInBytes = len * 2L;
    checkBounds(off, sizeInBytes);
    super.readShorts(off, arr, offset, len);
  }

  @Override
  public void readChars(long off, char[] arr, int offset, int len) {
    // Each char takes NativeAccess.WCHAR_SIZE bytes rather than Java's fixed 2-byte char width.
    long sizeInBytes = len * NativeAccess.WCHAR_SIZE;
    checkBounds(off, sizeInBytes);
    super.readChars(off, arr, offset, len);
  }

  @Override
  public void readInts(long off, int[] arr, int offset, int len) {
    long sizeInBytes = len * 4L;
    checkBounds(off, sizeInBytes);
    super.readInts(off, arr, offset, len);
  }

  @Override
  public void readLongs(long off, long[] arr, int offset, int len) {
    long sizeInBytes = len * 8L;
    checkBounds(off, sizeInBytes);
    super.readLongs(off, arr, offset, len);
  }

  @Override
  public void readFloats(long off, float[] arr, int offset, int len) {
    long sizeInBytes = len * 4L;
    checkBounds(off, sizeInBytes);
    super.readFloats(off, arr, offset, len);
  }

  @Override
  public void readDoubles(long off, double[] arr, int offset, int len) {
    long sizeInBytes = len * 8L;
    checkBounds(off, sizeInBytes);
    super.readDoubles(off, arr, offset, len);
  }

  @Override
  public void readPointers(long off, NativePointer[] arr, int offset, int len) {
    long sizeInBytes = len * NativeAccess.POINTER_SIZE;
    checkBounds(off, sizeInBytes);
    super.readPointers(off, arr, offset, len);
  }

  @Override
  public void writeBytes(long off, byte[] arr, int offset, int len) {
    checkBounds(off, len);
    super.writeBytes(off, arr, offset, len);
  }

  @Override
  public void writeShorts(long off, short[] arr, int offset, int len) {
    long sizeInBytes = len * 2L;
    checkBounds(off, sizeInBytes);
    super.writeShorts(off, arr, offset, len);
  }

  @Override
  public void writeChars(long off, char[] arr, int offset, int len) {
    long sizeInBytes = len * NativeAccess.WCHAR_SIZE;
    checkBounds(off, sizeInBytes);
    super.writeChars(off, arr, offset, len);
  }

  @Override
  public void writeInts(long off, int[] arr, int offset, int len) {
    long sizeInBytes = len * 4L;
    checkBounds(off, sizeInBytes);
    super.writeInts(off, arr, offset, len);
  }

  @Override
  public void writeLongs(long off, long[] arr, int offset, int len) {
    long sizeInBytes = len * 8L;
    checkBounds(off, sizeInBytes);
    super.writeLongs(off, arr, offset, len);
  }

  @Override
  public void writeFloats(long off, float[] arr, int offset, int len) {
    long sizeInBytes = len * 4L;
    checkBounds(off, sizeInBytes);
    super.writeFloats(off, arr, offset, len);
  }

  @Override
  public void writeDoubles(long off, double[] arr, int offset, int len) {
    long sizeInBytes = len * 8L;
    checkBounds(off, sizeInBytes);
    super.writeDoubles(off, arr, offset, len);
  }

  @Override
  public void writePointers(long off, NativePointer[] arr, int offset, int len) {
    long sizeInBytes = len * NativeAccess.POINTER_SIZE;
    checkBounds(off, sizeInBytes);
    super.writePointers(off, arr, offset, len);
  }

  @Override
  public byte readByte(long off) {
    checkBounds(off, Byte.SIZE / Byte.SIZE);
    return super.readByte(off);
  }

  @Override
  public char readChar(long off) {
    checkBounds(off, NativeAccess.WCHAR_SIZE);
    return super.readChar(off);
  }

  @Override
  public short readShort(long off) {
    // Byte counts come from the wrapper SIZE constants divided by Byte.SIZE: 1 for byte, 2 for
    // short, 4 for int and float, 8 for long and double.
    checkBounds(off, Short.SIZE / Byte.SIZE);
    return super.readShort(off);
  }

  @Override
  public int readInt(long off) {
    checkBounds(off, Integer.SIZE / Byte.SIZE);
    return super.readInt(off);
  }

  @Override
  public long readLong(long off) {
    checkBounds(off, Long.SIZE / Byte.SIZE);
    return super.readLong(off);
  }

  @Override
  public float readFloat(long off) {
    checkBounds(off, Float.SIZE / Byte.SIZE);
    return super.readFloat(off);
  }

  @Override
  public double readDouble(long off) {
    checkBounds(off, Double.SIZE / Byte.SIZE);
    return super.readDouble(off);
  }

  @Override
  public NativePointer readPointer(long off) {
    checkBounds(off, NativeAccess.POINTER_SIZE);
    NativePointer pointer = super.readPointer(off);
    // A pointer that lands inside this block comes back as a bounds-checked view instead of a raw
    // pointer.
    return rebase(pointer);
  }

  @Override
  public String writeString(long off, String value) {
    // The string's length is not known here, so only the start offset is validated.
    checkBounds(off, 0);
    return super.writeString(off, value);
  }

  @Override
  public String readString(long off) {
    checkBounds(off, 0);
    return super.readString(off);
  }

  @Override
  public void writeByte(long off, byte value) {
    checkBounds(off, Byte.SIZE / Byte.SIZE);
    super.writeByte(off, value);
  }

  @Override
  public void writeChar(long off, char value) {
    checkBounds(off, NativeAccess.WCHAR_SIZE);
    super.writeChar(off, value);
  }

  @Override
  public void writeShort(long off, short value) {
    checkBounds(off, Short.SIZE / Byte.SIZE);
    super.writeShort(off, value);
  }

  @Override
  public void writeInt(long off, int value) {
    checkBounds(off, Integer.SIZE / Byte.SIZE);
    super.writeInt(off, value);
  }

  @Override
  public void writeLong(long off, long value) {
    checkBounds(off, Long.SIZE / Byte.SIZE);
    super.writeLong(off, value);
  }

  @Override
  public void writeFloat(long off, float value) {
    checkBounds(off, Float.SIZE / Byte.SIZE);
    super.writeFloat(off, value);
  }

  @Override
  public void writeDouble(long off, double value) {
    checkBounds(off, Double.SIZE / Byte.SIZE);
    super.writeDouble(off, value);
  }

  @Override
  public void writePointer(long off, NativePointer value) {
    checkBounds(off, NativeAccess.POINTER_SIZE);
    super.writePointer(off, value);
  }

  @Override
  public void writeStringValue(long off, String value) {
    // Covers value.length() + 1 characters, one more than the string holds; for "abc" that is 4 ×
    // WCHAR_SIZE bytes. A null value throws NullPointerException before the check.
    checkBounds(off, (value.length() + 1L) * NativeAccess.WCHAR_SIZE);
    super.writeStringValue(off, value);
  }

  @Override
  public String toString() {
    // After close() this reports address 0.
    return "allocated@0x" + Long.toHexString(address) + " (" + size + " bytes)";
  }

  private static final class Deallocator implements Runnable {

    private long address;

    public Deallocator(long address) {
      this.address = address;
    }

    @Override
    public synchronized void run() {
      try {
        freeMemory(address);
      } finally {
        liveInstances.remove(address);
        address = 0;
      }
    }
  }

  protected static void freeMemory(long address) {
    if (address != 0) {
      NativeAccess.free(address);
    }
  }

  protected static long allocateMemory(long size) {
    return NativeAccess.malloc(size);
  }

  // returns a view into this memory when the pointer lies inside it
  private NativePointer rebase(NativePointer pointer) {
    if (pointer == null) {
      return null;
    }
    // For a block at base B of size 64, a pointer read as B+24 becomes sliceFrom(24), a 40-byte
    // view; offsets below 0, or at or past 64, return the pointer unchanged.
    long newOffset = pointer.address - this.address;
    if (newOffset >= 0 && newOffset < size) {
      return sliceFrom(newOffset);
    }
    return pointer;
  }
}
