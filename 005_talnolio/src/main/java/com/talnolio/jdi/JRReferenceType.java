package com.talnolio.jdi;

import com.sun.jdi.Field;
import com.sun.jdi.Method;
import com.sun.jdi.ReferenceType;

import java.util.List;

/**
 * A wrapped class or interface: fields and methods the agent generates are hidden; the filtered
 * lists are cached.
 */
public interface JRReferenceType extends ReferenceType {
  ReferenceType underlying();

  /** The wrapped type (same as {@link #underlying()}). */
  ReferenceType underlyingType();

  JRVirtualMachine jrVirtualMachine();

  /**
   * These caches are storage only. The handler never fills them itself, and the member-list calls
   * filter the members afresh on every call.
   */
  List<Field> getFieldsCache();

  void setFieldsCache(List<Field> fields);

  List<Method> getMethodsCache();

  /**
   * The cache is null until set, and a list set here is kept as it was given.
   */
  void setMethodsCache(List<Method> methods);

  /** Whether the field list needs filtering (the agent may have added fields). */
  boolean changeFields();

  /** Whether the method list needs filtering. */
  boolean changeMethods();

  /** A constructor the agent added (hidden like generated methods). */
  boolean isSyntheticConstructor(Method method);
}
