/*
 * fromNative takes a target ClassReference, while toNative takes no arguments.
 */
package com.talnolio.xrebel;

public interface NativeConverter {
  Object fromNative(Object nativeObject, ClassReference targetType);

  Object toNative();

  Class nativeType();
}
