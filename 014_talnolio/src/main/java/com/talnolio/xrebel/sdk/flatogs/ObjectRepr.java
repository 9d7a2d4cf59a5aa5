/*
 * Identifies an object by class name and identity hash without keeping a reference to it. of maps
 * null to the shared NULL sentinel, whose class name is null and hash is 0.
 */
package com.talnolio.xrebel.sdk.flatogs;

public class ObjectRepr {
  
  public static final ObjectRepr NULL = new ObjectRepr();
  
  public final String className;
  public final int identityHashCode;
  
  protected ObjectRepr(Class<?> c, int identityHashCode) {
    this.className = c.getName();
    this.identityHashCode = identityHashCode;
  }

  protected ObjectRepr(ObjectRepr repr) {
    className = repr.className;
    identityHashCode = repr.identityHashCode;
  }
  
  private ObjectRepr() {
    this.className = null;
    this.identityHashCode = 0;
  }
  
  public static ObjectRepr of(Object o) {
    if (o != null) {
      return new ObjectRepr(o.getClass(), System.identityHashCode(o));
    } else {
      return NULL;
    }
  }
  
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((className == null) ? 0 : className.hashCode());
    result = prime * result + identityHashCode;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Uses instanceof rather than getClass, so a subclass instance equals a plain ObjectRepr with
    // the same name and hash. Identity hashes need not be unique, so two distinct objects of one
    // class can compare equal.
    if (!(obj instanceof ObjectRepr))
      return false;
    ObjectRepr other = (ObjectRepr) obj;
    if (className == null) {
      if (other.className != null)
        return false;
    } else if (!className.equals(other.className))
      return false;
    if (identityHashCode != other.identityHashCode)
      return false;
    return true;
  }
  
  public boolean isOfSameClass(ObjectRepr other) {
    if (className == null) {
      return other.className == null;
    } else {
      return className.equals(other.className);   
    }
  }

  public boolean isOf(Class<?> cls) {
    // Throws NullPointerException on the NULL sentinel, because its className is null.
    return className.equals(cls.getName());
  }

  @Override
  public String toString() {
    return getSimpleName(className) + "@" + Integer.toHexString(identityHashCode);
  }

  public String toLongString() {
    return className + "@" + Integer.toHexString(identityHashCode);
  }
  
  protected String getSimpleName(String className) {
    // For java.lang.String, lastIndexOf gives 9 and the result is String. A name with no dot gives
    // -1, so the whole name is kept. NULL prints as null@0.
    return className != null ? className.substring(className.lastIndexOf('.') + 1) : null;
  }
  
}
