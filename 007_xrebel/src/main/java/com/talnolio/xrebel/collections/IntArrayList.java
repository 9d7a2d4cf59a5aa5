/*
 * Growable list of primitive ints backed by an array plus an explicit size. It supports indexed
 * reads and inserts, and uses custom serialization that stores the capacity and only the used
 * slots.
 */
package com.talnolio.xrebel.collections;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class IntArrayList extends AbstractIntList implements IntCollection, Serializable {

  public IntArrayList() {
    // Default capacity is 8; zero is allowed, negatives are rejected.
    this(8);
  }

  public IntArrayList(int initialSize) {
    if (initialSize < 0) {
      throw new IllegalArgumentException("capacity " + initialSize);
    }
    elements = new int[initialSize];
    _size = 0;
  }

  @Override
  public int getAt(int index) {
    checkIndex(index);
    return elements[index];
  }

  @Override
  public int size() {
    return _size;
  }

  // Inserts value at index, shifting the following elements right
  @Override
  public void removeRange(int index, int value) {
    // Index may equal size, which appends; elements from index onward shift right by one after
    // capacity is ensured.
    checkInsertIndex(index);
    incrementModCount();
    ensureCapacity(_size + 1);
    int moveCount = _size - index;
    System.arraycopy(elements, index, elements, index + 1, moveCount);
    elements[index] = value;
    ++_size;
  }

  public void ensureCapacity(int minCapacity) {
    incrementModCount();
    int oldCapacity = elements.length;
    if (minCapacity > oldCapacity) {
      int oldElements[] = elements;
      // Grows by half plus one, or straight to minCapacity if that is larger: a full capacity of 8
      // becomes 13, and 0 becomes 1.
      int newCapacity = (oldCapacity * 3) / 2 + 1;
      elements = new int[newCapacity < minCapacity ? minCapacity : newCapacity];
      // Only the first _size slots hold data, so only those are copied.
      System.arraycopy(oldElements, 0, elements, 0, _size);
    }
  }

  /**
   * The array is transient, so its length and the used values are written by hand after the
   * default fields, which include _size.
   */
  private void writeObject(ObjectOutputStream s) throws IOException {
    s.defaultWriteObject();

    s.writeInt(elements.length);

    for (int i = 0; i < _size; i++) {
      s.writeInt(elements[i]);
    }
  }

  private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
    s.defaultReadObject();

    // Reads must mirror writeObject: capacity first, then _size values, with _size already
    // restored by defaultReadObject.
    int arrayLength = s.readInt();
    elements = new int[arrayLength];

    for (int i = 0; i < _size; i++) {
      elements[i] = s.readInt();
    }
  }

  private final void checkIndex(int index) {
    if (index < 0 || index >= _size)
      throw new IndexOutOfBoundsException("Should be at least 0 and less than " + _size + ", found " + index);
  }

  private final void checkInsertIndex(int index) {
    if ((index < 0) || (index > _size)) {
      throw new IndexOutOfBoundsException("Should be at least 0 and at most " + _size + ", found " + index);
    }
  }

  private static final long serialVersionUID = 1L;

  private transient int[] elements = null;

  private int _size = 0;

}
