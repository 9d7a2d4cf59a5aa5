package com.talnolio.xrebel.memblock.unsafe;

/**
 * Records where a block was freed, so a later access to the freed block can log that place.
 */
class FreeMemoryStackTrace extends Throwable {
  private static final long serialVersionUID = 1L;

  /**
   * Its stack is filled in on construction, at the call that frees the block.
   */
  FreeMemoryStackTrace() {
    super("Memory freed here");
  }
}
