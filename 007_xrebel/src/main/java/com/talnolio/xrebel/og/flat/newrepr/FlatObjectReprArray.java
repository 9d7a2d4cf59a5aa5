/*
 * Stores representation records as fixed 16-byte structs in a memory block: class id, identity
 * hash, flags and the data word, each a 4-byte int. set writes the four fields of a FlatObjectRepr
 * at its slot. get reads them back into a new FlatObjectRepr bound to the shared off-heap store
 * and class registry.
 */
package com.talnolio.xrebel.og.flat.newrepr;

import com.talnolio.xrebel.memblock.MemBlock;
import com.talnolio.xrebel.memblock.MemManager;
import com.talnolio.xrebel.memblock.StructArray;
import com.talnolio.xrebel.memblock.hetero.OffHeapStore;

public final class FlatObjectReprArray extends StructArray<FlatObjectRepr> {

  private static final long serialVersionUID = 1L;

  private static final int H_ClassId = 0;
  private static final int H_Hash = 4;
  private static final int H_Flags = 8;
  private static final int H_Offset = 12;
  /**
   * 12 plus 4 bytes for the last int gives 16 bytes per record.
   */
  private final static int REPR_SIZE = H_Offset + Integer.SIZE / Byte.SIZE;

  private final OffHeapStore store;

  private final ClassNameRegistry classNames;

  public FlatObjectReprArray(MemManager manager, int size, OffHeapStore store, ClassNameRegistry classNames) {
    super(manager, REPR_SIZE, size);
    this.store = store;
    this.classNames = classNames;
  }

  private FlatObjectReprArray(MemBlock memory, int size, OffHeapStore store, ClassNameRegistry classNames) {
    super(memory, size);
    this.store = store;
    this.classNames = classNames;
  }

  public void set(int index, FlatObjectRepr repr) {
    // The index is widened before multiplying so that offsets past 2 GB do not overflow; index
    // 200,000,000 gives 3,200,000,000.
    long position = index * (long) REPR_SIZE;
    mem.putInt(position + H_ClassId, repr.classId);
    mem.putInt(position + H_Hash, repr.hash);
    mem.putInt(position + H_Flags, repr.flags);
    mem.putInt(position + H_Offset, repr.d);
  }

  public FlatObjectRepr get(int index) {
    // Each call returns a fresh object, so changing it does not touch stored memory until set is
    // called.
    FlatObjectRepr repr = new FlatObjectRepr(store, classNames);
    long position = index * (long) REPR_SIZE;
    repr.classId = mem.getInt(position + H_ClassId);
    repr.hash = mem.getInt(position + H_Hash);
    repr.flags = mem.getInt(position + H_Flags);
    repr.d = mem.getInt(position + H_Offset);
    return repr;
  }

  public int getHash(int index) {
    return mem.getInt(index * (long) REPR_SIZE + H_Hash);
  }

  public int getFlags(int index) {
    return mem.getInt(index * (long) REPR_SIZE + H_Flags);
  }

  public FlatObjectReprArray subArray(int length) {
    // Asking for the current length returns this array; any other length resizes the block to
    // length × 16 bytes.
    return length == this.length ? this : new FlatObjectReprArray(mem.resize(length * (long) REPR_SIZE), length, store, classNames);
  }

}
