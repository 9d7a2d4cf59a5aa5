/*
 * Gives collectors a protocol's type, request list and namespace.
 */
package com.talnolio.xrebel.mongodb3.sdk;

import java.util.List;

public interface XrMongoDBProtocol {
  XrProtocolType __xr__type();

  List<Object> __xr__requests();

  Object __xr__namespace();
}
