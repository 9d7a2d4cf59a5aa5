/*
 * Exposes the list held inside a wrapped array value.
 */
package com.talnolio.xrebel.sdk.io.mongodb;

import java.util.List;

public interface XrBsonArrayWrapper<T> {
  List<T> getWrappedArray();
}
