/*
 * Copies between a Java primitive array and an UnsafeMemBlock element by element, choosing the
 * branch by the array's runtime type. The long and int branches go through the block's
 * getLong/putLong/getInt/putInt, which check range and freed state. The other types read and write
 * through Unsafe at block.address plus the byte offset, with no per-element check, so the caller
 * must check the whole range first, as UnsafeMemBlock.getArray and putArray do. Any other array
 * type, including reference arrays, raises UnsupportedOperationException.
 */
package com.talnolio.xrebel.memblock.unsafe;

import sun.misc.Unsafe;

final class ArrayCopier {

    private final Unsafe unsafe;

    public ArrayCopier(Unsafe unsafe) {
        this.unsafe = unsafe;
    }

    /**
     * arrayLength counts elements, not bytes; element i lives at bytePosition + i * width, so with
     * bytePosition 8 the third long (i = 2) is read from offset 24.
     */
    public void readInto(UnsafeMemBlock block, long bytePosition, Object externArray, int arrayLength) {
        if (externArray instanceof long[]) {
            for (int i = 0; i < arrayLength; i++) {
                ((long[]) externArray)[i] = block.getLong(bytePosition + i * 8L);
            }
        } else if (externArray instanceof int[]) {
            for (int i = 0; i < arrayLength; i++) {
                ((int[]) externArray)[i] = block.getInt(bytePosition + i * 4L);
            }
        } else if (externArray instanceof byte[]) {
            for (int i = 0; i < arrayLength; i++) {
                ((byte[]) externArray)[i] = unsafe.getByte(block.address + bytePosition + i);
            }
        } else if (externArray instanceof short[]) {
            for (int i = 0; i < arrayLength; i++) {
                ((short[]) externArray)[i] = unsafe.getShort(block.address + bytePosition + i * 2L);
            }
        } else if (externArray instanceof char[]) {
            for (int i = 0; i < arrayLength; i++) {
                ((char[]) externArray)[i] = unsafe.getChar(block.address + bytePosition + i * 2L);
            }
        } else if (externArray instanceof boolean[]) {
            // Booleans take one byte each; a null base object makes Unsafe treat the offset as an
            // absolute address.
            for (int i = 0; i < arrayLength; i++) {
                ((boolean[]) externArray)[i] = unsafe.getBoolean(null, block.address + bytePosition + 1 * i);
            }
        } else if (externArray instanceof float[]) {
            for (int i = 0; i < arrayLength; i++) {
                ((float[]) externArray)[i] = unsafe.getFloat(block.address + bytePosition + i * 4L);
            }
        } else if (externArray instanceof double[]) {
            for (int i = 0; i < arrayLength; i++) {
                ((double[]) externArray)[i] = unsafe.getDouble(block.address + bytePosition + i * 8L);
            }
        } else {
            // Reached for Object arrays or non-arrays, before anything has been copied.
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Mirror of readInto with the array as the source; the same offsets and the same split between
     * checked and unchecked writes apply.
     */
    public void writeFrom(Object externArray, UnsafeMemBlock block, long bytePosition, int arrayLength) {
        if (externArray instanceof long[]) {
            for (int i = 0; i < arrayLength; i++) {
                block.putLong(bytePosition + i * 8L, ((long[]) externArray)[i]);
            }
        } else if (externArray instanceof int[]) {
            for (int i = 0; i < arrayLength; i++) {
                block.putInt(bytePosition + i * 4L, ((int[]) externArray)[i]);
            }
        } else if (externArray instanceof byte[]) {
            for (int i = 0; i < arrayLength; i++) {
                unsafe.putByte(block.address + bytePosition + i, ((byte[]) externArray)[i]);
            }
        } else if (externArray instanceof short[]) {
            for (int i = 0; i < arrayLength; i++) {
                unsafe.putShort(block.address + bytePosition + i * 2L, ((short[]) externArray)[i]);
            }
        } else if (externArray instanceof char[]) {
            for (int i = 0; i < arrayLength; i++) {
                unsafe.putChar(block.address + bytePosition + i * 2L, ((char[]) externArray)[i]);
            }
        } else if (externArray instanceof boolean[]) {
            for (int i = 0; i < arrayLength; i++) {
                unsafe.putBoolean(null, block.address + bytePosition + 1 * i, ((boolean[]) externArray)[i]);
            }
        } else if (externArray instanceof float[]) {
            for (int i = 0; i < arrayLength; i++) {
                unsafe.putFloat(block.address + bytePosition + i * 4L, ((float[]) externArray)[i]);
            }
        } else if (externArray instanceof double[]) {
            for (int i = 0; i < arrayLength; i++) {
                unsafe.putDouble(block.address + bytePosition + i * 8L, ((double[]) externArray)[i]);
            }
        } else {
            throw new UnsupportedOperationException();
        }
    }
}
