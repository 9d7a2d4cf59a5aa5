/*
 * Measures object sizes with Java agent Instrumentation. Sizes of boxed primitives come from a
 * table measured once at construction, because every instance of a boxed type has the same shallow
 * size on one JVM.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;

import java.lang.instrument.Instrumentation;

@Singleton
public final class InstrumentationObjectSizer implements ObjectSizer {
  private final Instrumentation instrumentation;
  /**
   * Indexed by type: 0 Boolean, 1 Byte, 2 Short, 3 Character, 4 Integer, 5 Long, 6 Float, 7
   * Double; sizeOf uses the same indices.
   */
  private final long[] primitiveSizes;

  @Inject
  public InstrumentationObjectSizer(Instrumentation instrumentation) {
    this.instrumentation = instrumentation;
    primitiveSizes = new long[8];
    // Each literal is autoboxed, so this measures the wrapper object, not the primitive value.
    primitiveSizes[0] = instrumentation.getObjectSize(Boolean.FALSE);
    primitiveSizes[1] = instrumentation.getObjectSize((byte) 0);
    primitiveSizes[2] = instrumentation.getObjectSize((short) 0);
    primitiveSizes[3] = instrumentation.getObjectSize('\0');
    primitiveSizes[4] = instrumentation.getObjectSize(0);
    primitiveSizes[5] = instrumentation.getObjectSize(0L);
    primitiveSizes[6] = instrumentation.getObjectSize(0f);
    primitiveSizes[7] = instrumentation.getObjectSize(0d);
  }

  @Override
  public long sizeOf(Object obj) {
    // boxed primitives use the sizes measured once in the constructor
    if (obj instanceof Boolean) {
      return primitiveSizes[0];
    }
    if (obj instanceof Byte) {
      return primitiveSizes[1];
    }
    if (obj instanceof Short) {
      return primitiveSizes[2];
    }
    if (obj instanceof Character) {
      return primitiveSizes[3];
    }
    if (obj instanceof Integer) {
      return primitiveSizes[4];
    }
    if (obj instanceof Long) {
      return primitiveSizes[5];
    }
    if (obj instanceof Float) {
      return primitiveSizes[6];
    }
    if (obj instanceof Double) {
      return primitiveSizes[7];
    }
    // All other objects, arrays included, are measured on each call; the size is shallow and
    // excludes referenced objects.
    return instrumentation.getObjectSize(obj);
  }
}
