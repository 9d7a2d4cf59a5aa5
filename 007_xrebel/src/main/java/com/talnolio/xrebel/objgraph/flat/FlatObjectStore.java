/*
 * Holds the flattened objects' data in parallel off-heap arrays: one representation record per
 * object, one long per object, and a variable-length run of ints per object located through an
 * offsets table. Handles may carry a bit-30 tag that reprAt strips before lookup. flush releases
 * every array and then the memory manager, and getSize adds up the arrays' sizes.
 */
package com.talnolio.xrebel.objgraph.flat;

import com.talnolio.xrebel.memblock.IntArray;
import com.talnolio.xrebel.memblock.LongArray;
import com.talnolio.xrebel.memblock.MemManager;
import com.talnolio.xrebel.memblock.MemRegion;
import com.talnolio.xrebel.og.flat.newrepr.FlatObjectRepr;
import com.talnolio.xrebel.og.flat.newrepr.FlatObjectReprArray;
import com.talnolio.xrebel.og.flat.newrepr.FlatObjectReprs;

public final class FlatObjectStore implements MemRegion, FlatReprSource {

  private final MemManager memManager;

  public final FlatObjectReprArray reprArray;

  private final FlatObjectReprs reprs;

  public final LongArray longs;

  public final IntArray offsets;

  public final IntArray ints;

  public final String[][] strings;

  public FlatObjectStore(
    MemManager memManager,
    FlatObjectReprArray reprArray,
    FlatObjectReprs reprs,
    LongArray longs,
    IntArray offsets,
    IntArray ints,
    String[][] strings
  ) {
    this.memManager = memManager;
    this.reprArray = reprArray;
    this.reprs = reprs;
    this.longs = longs;
    this.offsets = offsets;
    this.ints = ints;
    this.strings = strings;
  }

  /**
   * Untagged handles index directly; handles with any other tag yield null.
   */
  public FlatObjectRepr reprAt(int index) {
    switch (HandleBits.tagOf(index)) {
    case 0:
      return getRepr(index);
    case 1073741824: // handle tagged with bit 30
      return getRepr(HandleBits.toggleTag(index));
    default:
      return null;
    }
  }

  @Override
  public FlatObjectRepr getRepr(int index) {
    return reprArray.get(index);
  }

  public int getHash(int index) {
    return reprArray.getHash(index);
  }

  public long getLongAt(int index) {
    return longs.get(index);
  }

  public int getOffsetAt(int index) {
    return offsets.get(index);
  }

  /**
   * Offsets hold one more entry than there are objects, so object i's ints run from offsets[i] up
   * to offsets[i+1]; the last object needs a closing entry.
   */
  public int getEndOffset(int index) {
    return offsets.get(index + 1);
  }

  public int[] getIntArray(int index) {
    return ints.getRange(getOffsetAt(index), getEndOffset(index));
  }

  /**
   * field is relative to the object's run and is not checked against the run's end.
   */
  public int getIntAt(int index, int field) {
    return ints.get(getOffsetAt(index) + field);
  }

  @Override
  public void flush() {
    reprArray.flush();
    reprs.flush();
    longs.flush();
    offsets.flush();
    ints.flush();
    memManager.flush();
  }

  @Override
  public long getSize() {
    // The strings table and the memory manager are not counted.
    return reprArray.getSize() + reprs.getSize() + longs.getSize() + offsets.getSize() + ints.getSize();
  }

}
