/*
 * Represents a fixed-size region of native memory obtained from UnsafeUtil, whose bytes count
 * toward the limits of the UnsafeMemManager that tracks it. Every typed read and write first
 * checks that the block is not freed and that the byte range lies inside size. Freeing and
 * resizing both mark this instance dead and record a stack trace, so a later access can log where
 * the memory went away. Resize returns a new block, and the caller must switch to it.
 * Serialization copies the raw bytes out, and reading copies them into a fresh allocation
 * registered with the manager taken from MemContext.
 */
package com.talnolio.xrebel.memblock.unsafe;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.memblock.MemBlock;
import com.talnolio.xrebel.unsafe.UnsafeUtil;

import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

public final class UnsafeMemBlock implements MemBlock, Serializable {
  private static final long serialVersionUID = 1L;
  private static final transient Logger log = LoggerFactory.getLogger("Memory");

  /**
   * Transient, so readResolve restores the manager through SerializedState instead of default
   * serialization.
   */
  private final transient UnsafeMemManager manager;
  private final long size;
  /**
   * Package-private so ArrayMemCopier can add offsets to it directly for the narrower primitive
   * types.
   */
  final long address;
  private volatile boolean freed;
  private volatile Throwable freeStackTrace;

  /**
   * Allocates size bytes; UnsafeMemManager.allocate checks the limits before this runs and tracks
   * the block after it.
   */
  UnsafeMemBlock(UnsafeMemManager manager, long size) {
    this.manager = manager;
    this.size = size;
    address = UnsafeUtil.allocateMemory(size);
  }

  /**
   * Reallocates the old block's memory to the new size; the old address must not be used
   * afterwards, which is why resize marks the old instance freed.
   */
  private UnsafeMemBlock(UnsafeMemBlock block, long size) {
    this.manager = block.manager;
    this.size = size;
    address = UnsafeUtil.reallocateMemory(block.address, size);
  }

  private UnsafeMemBlock(SerializedState state) {
    this.manager = state.manager;
    this.size = state.size;
    this.address = state.address;
    this.freed = state.freed;
    this.freeStackTrace = state.freeStackTrace;
  }

  @Override
  public long getAddress() {
    return address;
  }

  /**
   * Synchronized together with the freed check, so the native memory is released and subtracted
   * from the manager only once, even when both the manager and finalize call free.
   */
  @Override
  public synchronized void free() {
    if (!freed) {
      UnsafeUtil.freeMemory(this.address);
      manager.trackBlock(this, null, -size);
      markFreed();
    }
  }

  private void markFreed() {
    freed = true;
    freeStackTrace = new FreeMemoryStackTrace();
  }

  @Override
  public synchronized UnsafeMemBlock resize(long newSize) {
    if (freed) {
      log.error("Memory was freed at ", freeStackTrace);
      throw new IllegalStateException("Accessing freed memory");
    }
    if (newSize == size) {
      return this;
    }
    // The elapsed time is added to the manager's reallocTime counter.
    long started = System.currentTimeMillis();
    long change = newSize - size;
    // Only growth is checked against the limits; shrinking passes a negative change, which
    // trackBlock subtracts. For example, resizing 100 bytes to 160 checks 60 more, swaps this
    // block for the new one in the manager's list and adds 60 to allocated.
    if (change > 0) {
      manager.checkLimits(change);
    }
    UnsafeMemBlock block = new UnsafeMemBlock(this, newSize);
    // Marks this instance freed without calling freeMemory, because the reallocation took over its
    // memory.
    markFreed();
    manager.trackBlock(this, block, change);
    long duration = System.currentTimeMillis() - started;
    manager.reallocTime += duration;
    return block;
  }

  @Override
  public int getInt(long offset) {
    checkAccess(offset, 4);
    return UnsafeUtil.getInt(address + offset);
  }

  @Override
  public void putInt(long offset, int value) {
    checkAccess(offset, 4);
    UnsafeUtil.putInt(address + offset, value);
  }

  @Override
  public long getLong(long offset) {
    checkAccess(offset, 8);
    return UnsafeUtil.getLong(address + offset);
  }

  @Override
  public void putLong(long offset, long value) {
    checkAccess(offset, 8);
    UnsafeUtil.putLong(address + offset, value);
  }

  @Override
  public void readInto(Object array, long offset, int arrayEntries) {
    int scale = UnsafeUtil.arrayIndexScale(array.getClass());
    // Checks the whole span in bytes before any copying; for example, 10 ints from offset 4 need
    // bytes 4 up to 44 to lie within size.
    checkAccess(offset, (long) arrayEntries * scale);
    new ArrayMemCopier().readArray(this, offset, array, arrayEntries);
  }

  @Override
  public void writeFrom(Object array, long offset, int arrayEntries) {
    int scale = UnsafeUtil.arrayIndexScale(array.getClass());
    checkAccess(offset, (long) arrayEntries * scale);
    new ArrayMemCopier().writeArray(array, this, offset, arrayEntries);
  }

  /**
   * Shared guard that rejects any access after free or resize, and any range that starts below 0
   * or ends past size.
   */
  private void checkAccess(long offset, long bytes) {
    if (freed) {
      log.error("Memory was freed at ", freeStackTrace);
      throw new IllegalStateException("Accessing freed memory");
    }
    if (offset < 0 || offset + bytes > size) {
      throw new IllegalStateException("Memory operation out of allocated range");
    }
  }

  @Override
  public long getSize() {
    return this.size;
  }

  @Override
  public long getLiveSize() {
    return freed ? 0L : size;
  }

  @Override
  protected void finalize() throws Throwable {
    free();
    super.finalize();
  }

  /**
   * Writes size and the freed flag, then either the stack trace of the free or all size bytes one
   * at a time; neither the address nor the manager is written.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeLong(size);
    out.writeBoolean(freed);
    if (freed) {
      out.writeObject(freeStackTrace);
    } else {
      for (long i = 0; i < size; i++) {
        out.writeByte(UnsafeUtil.getByte(address + i));
      }
    }
  }

  private static class SerializedState {
    private long size;
    private long address;
    private boolean freed;
    private Throwable freeStackTrace;

    private UnsafeMemManager manager;
  }

  /**
   * Holds what readObject decoded until readResolve builds the real instance, because the final
   * fields cannot be assigned after construction.
   */
  private SerializedState tmp;

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    tmp = new SerializedState();
    tmp.size = in.readLong();
    tmp.freed = in.readBoolean();

    if (tmp.freed) {
      tmp.freeStackTrace = (Throwable) in.readObject();
    } else {
      // MemContext supplies the manager that will track the new allocation; when it returns null,
      // readResolve skips tracking.
      tmp.manager = MemContext.get();
      tmp.address = UnsafeUtil.allocateMemory(tmp.size);

      for (long i = 0; i < tmp.size; i++) {
        UnsafeUtil.putByte(tmp.address + i, in.readByte());
      }
    }
  }

  /**
   * Replaces the deserialized shell with a block built from tmp; if readObject never ran, tmp is
   * null and NotActiveException is thrown.
   */
  private Object readResolve() throws ObjectStreamException {
    if (tmp == null) {
      throw new NotActiveException();
    }

    UnsafeMemBlock block = new UnsafeMemBlock(tmp);
    if (block.manager != null) {
      // the fresh native copy counts in the reading manager, as free() will take it off again
      block.manager.trackBlock(null, block, block.size);
    }
    return block;
  }
}
