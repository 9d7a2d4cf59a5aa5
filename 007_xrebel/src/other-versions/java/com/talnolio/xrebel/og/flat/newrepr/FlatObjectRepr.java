/*
 * Mutable view of one flattened object record, decoding its class id, identity hash, flags and
 * data word with the help of the off-heap store and class registry. The low four flag bits select
 * a Type and bits 4 to 6 a ValueType. Bit 7 marks a boxed primitive and bit 8 an unstored object.
 * Depending on the type, d is an inline value, a length, -1, or the index of an off-heap slice
 * whose layout the accessors read.
 */
package com.talnolio.xrebel.og.flat.newrepr;

import com.talnolio.xrebel.memblock.hetero.MemSlice;
import com.talnolio.xrebel.memblock.hetero.OffHeapStore;

import java.lang.reflect.Array;

public final class FlatObjectRepr implements FlatRepr {

  public enum Type {
    Object, LeafObject, ObjectArray, PrimitiveArray, Collection, Map, MapEntry;
  }

  public enum ValueType {

    TBoolean(boolean.class, java.lang.Boolean.class),
    TByte(byte.class, java.lang.Byte.class),
    TShort(short.class, java.lang.Short.class),
    TChar(char.class, java.lang.Character.class),
    TInt(int.class, java.lang.Integer.class),
    TLong(long.class, java.lang.Long.class),
    TFloat(float.class, java.lang.Float.class),
    TDouble(double.class, java.lang.Double.class);

    public final Class<?> primitiveClass;
    public final Class<?> boxedClass;

    private ValueType(Class<?> primitiveClass, Class<?> boxedClass) {
      this.primitiveClass = primitiveClass;
      this.boxedClass = boxedClass;
    }

    /**
     * Matches either the primitive or the boxed class, so int.class and Integer.class both give
     * TInt; any other class gives null.
     */
    public static ValueType forClass(Class<?> klass) {
      for (ValueType valueType : VALUE_TYPES) {
        if (valueType.primitiveClass == klass || valueType.boxedClass == klass) {
          return valueType;
        }
      }
      return null;
    }
  }

  private static final Type[] TYPES = Type.values();

  private static final ValueType[] VALUE_TYPES = ValueType.values();

  int classId;

  public int hash;

  public int flags;

  public int d;

  private final OffHeapStore store;

  private final ClassNameRegistry classNameById;

  public FlatObjectRepr(OffHeapStore store, ClassNameRegistry classNameById) {
    this.store = store;
    this.classNameById = classNameById;
  }

  public String getClassName() {
    return classNameById.getName(classId);
  }

  public boolean isClass(Class<?> klass) {
    // getId registers a class it has not seen, so this check can add an entry to the registry.
    return classNameById.getId(klass) == classId;
  }

  public boolean hasSameClass(FlatObjectRepr other) {
    return classId == other.classId;
  }

  public int getHash() {
    return hash;
  }

  public Type getType() {
    return TYPES[flags & 0xf];
  }

  public void setType(Type type) {
    // Leaves the value-type and marker bits as they were.
    flags &= ~0xf; // clear
    flags |= type.ordinal();
  }

  public boolean isUnstored() {
    return (flags & 0x100) != 0;
  }

  public boolean isString() {
    return classId == classNameById.idString;
  }

  public boolean isCollection() {
    return Type.Collection == getType();
  }

  public boolean isMap() {
    return Type.Map == getType();
  }

  @Override
  public boolean isMapEntry() {
    return Type.MapEntry == getType();
  }

  public boolean isPrimitiveArray() {
    return Type.PrimitiveArray == getType();
  }

  public boolean isLeaf() {
    return Type.LeafObject == getType();
  }

  public boolean isContainer() {
    Type type = getType();
    // Primitive arrays and map entries are not containers.
    return Type.Collection == type || Type.Map == type || Type.ObjectArray == type;
  }

  public String getString() {
    return store.loadString(d);
  }

  public ValueType getValueType() {
    // Three bits select one of the eight value types.
    return VALUE_TYPES[(flags & 0x70) >> 4];
  }
   public boolean isPrimitive() {
    return (flags & 0x80) != 0;
  }

  public Object getArray() {
    ValueType type = getValueType();
    MemSlice slice = store.getSlice(d);
    // Only the inlined count is materialized, so an array of 25 with 10 inlined returns 10
    // elements.
    int capacity = slice.getInt(4);
    Object array = Array.newInstance(type.primitiveClass, capacity);
    slice.getArray(array, 8, capacity);
    return array;
  }

  public int getArrayLength() {
    MemSlice slice = store.getSlice(d);
    return slice.getInt(0);
  }

  public int getMinLength() {
    MemSlice slice = store.getSlice(d);
    return slice.getInt(4);
  }

  public int getData() {
    return d;
  }

  public int[] getIntArray() {
    return (int[]) store.loadArray(d, Integer.TYPE);
  }

  public int getPrimitiveLength() {
    MemSlice slice = store.getSlice(d);
    // The slice size in bytes divided by 4 gives the number of int entries.
    return (int)(slice.getSize() / 4L);
  }

  public String[] getStrings() {
    // For maps the slice at d holds two handles: the key strings' slice at offset 0 and the child
    // references' slice at offset 4.
    MemSlice slice = store.getSlice(d);
    return store.loadStrings(slice.getInt(0));
  }

  public int[] getChildRefs() {
    MemSlice slice = store.getSlice(d);
    return (int[]) store.loadArray(slice.getInt(4), Integer.TYPE);
  }

  public int getChildCount() {
    MemSlice slice = store.getSlice(d);
    // The child count is the byte size of the child-reference slice divided by 4.
    return (int)(store.getSlice(slice.getInt(4)).getSize() / 4L);
  }

  public String getKeyLabel() {
    return "key";
  }

  public String getValueLabel() {
    return "value";
  }

}
