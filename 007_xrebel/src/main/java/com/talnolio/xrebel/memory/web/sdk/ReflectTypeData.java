package com.talnolio.xrebel.memory.web.sdk;

import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

import java.util.List;

/**
 * Describes a type by simple name, package and generic parameters, nesting for generic arguments.
 */
public class ReflectTypeData {

  /**
   * The class name.
   */
  public final String name;

  /**
   * The package name.
   */
  @Nullable
  public final String pkg;

  /**
   * The generic type parameters, if any.
   */
  @Nullable
  public final List<ReflectTypeData> generics;

  /**
   * Every field is left null, including the name, which is not marked nullable.
   */
  public ReflectTypeData() {
    this(null, null, null);
  }

  public ReflectTypeData(String name, String pkg, List<ReflectTypeData> generics) {
    this.name = name;
    this.pkg = pkg;
    this.generics = generics;
  }

}
