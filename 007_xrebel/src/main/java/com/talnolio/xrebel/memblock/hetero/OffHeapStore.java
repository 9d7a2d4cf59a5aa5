/*
 * Keeps strings, byte arrays, string arrays and primitive arrays as slices of one MemSliceVector
 * and returns the slice index as the handle for loading them. Strings are converted to bytes with
 * Strings. A string array is stored as one slice per string, followed by an int[] slice of their
 * indexes, and that last index is returned. Primitive arrays are copied raw; loading recovers the
 * element count by dividing the slice size by the element width of the given component type, so
 * that type must match the stored one. The Unsafe reference is transient and is set again by
 * readResolve.
 */
package com.talnolio.xrebel.memblock.hetero;

import com.talnolio.xrebel.memblock.MemManager;
import com.talnolio.xrebel.memblock.MemRegion;
import com.talnolio.xrebel.memblock.unsafe.MemContext;
import com.talnolio.xrebel.sdk.util.Strings;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.reflect.Array;

import sun.misc.Unsafe;

/**
 * Stores strings, byte arrays and primitive arrays in off-heap memory.
 */
public class OffHeapStore implements MemRegion, Serializable {

    private static final long serialVersionUID = 1L;

    private transient Unsafe unsafe;

    private final MemSliceVector slices;

    public OffHeapStore(Unsafe unsafe, MemManager mgr, int initialEntries, long initialSize) {
        this.unsafe = unsafe;
        this.slices = new MemSliceVector(mgr, initialEntries, initialSize);
    }

    /*
     * String
     */

    public int storeString(String str) {
        return storeBytes(Strings.toBytes(str));
    }

    public String loadString(int index) {
        return Strings.toString(loadBytes(index));
    }

    /*
     * Bytes
     */

    public int storeBytes(byte[] bytes) {
        MemSliceVector.Allocation alloc = slices.allocate(bytes.length);
        alloc.slice.putArray(bytes, 0, bytes.length);
        return alloc.index;
    }

    public byte[] loadBytes(int index) {
        MemSlice slice = slices.getSlice(index);
        byte[] bytes = new byte[(int) slice.getSize()];
        slice.getArray(bytes, 0, bytes.length);
        return bytes;
    }

    /*
     * String array
     */

    public int storeStrings(String[] strings) {
        // For {"a", "b"} in an empty store, the strings take indexes 0 and 1, then int[]{0, 1}
        // takes index 2, which is returned.
        int[] indexes = new int[strings.length];
        for (int i = 0; i < strings.length; i++) {
            indexes[i] = storeString(strings[i]);
        }
        return storeArray(indexes);
    }

    public String[] loadStrings(int index) {
        int[] indexes = (int[]) loadArray(index, int.class);
        String[] strings = new String[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            strings[i] = loadString(indexes[i]);
        }
        return strings;
    }

    /*
     * Primitive arrays only!
     */

    public int storeArray(Object array) {
        // Element width in bytes from Unsafe, e.g. 8 for long[], so three longs take a 24-byte
        // slice.
        int width = unsafe.arrayIndexScale(array.getClass());
        int length = Array.getLength(array);
        MemSliceVector.Allocation alloc = this.slices.allocate(length * width);
        alloc.slice.putArray(array, 0, length);
        return alloc.index;
    }

    /*
     * Primitive arrays only!
     */

    public Object loadArray(int index, Class<?> componentType) {
        MemSlice slice = this.slices.getSlice(index);
        // The zero-length array exists only to obtain the array class that arrayIndexScale needs.
        Object empty = Array.newInstance(componentType, 0);
        int elementWidth = unsafe.arrayIndexScale(empty.getClass());
        // The header holds the exact byte count stored, so 24 bytes read as long give 3 elements.
        int length = (int) (slice.getSize() / elementWidth);
        Object copy = Array.newInstance(componentType, length);
        slice.getArray(copy, 0, length);
        return copy;
    }

    /*
     * Direct slice access
     */

    public MemSliceVector.Allocation allocate(int size) {
        return slices.allocate(size);
    }

    public MemSlice getSlice(int index) {
        return slices.getSlice(index);
    }

    /*
     * Region management
     */

    public void reset() {
        // Only shrinks storage to the bytes in use; stored entries and their indexes stay valid.
        slices.trim();
    }

    @Override
    public void free() {
        slices.free();
    }

    @Override
    public long getAllocatedBytes() {
        return slices.getAllocatedBytes();
    }

    public int getCount() {
        return slices.getCount();
    }

    public long getUsedBytes() {
        return slices.getLastOffset();
    }

    // Restores the transient Unsafe after deserialization

    private Object readResolve() throws ObjectStreamException {
        this.unsafe = MemContext.getUnsafe();
        return this;
    }
}
