/*
 * A read-only view of a protocol's type, its request list and its namespace.
 */
package com.talnolio.xrebel.sdk.io.mongodb3;

import java.util.List;

public interface XrMongoDBProtocol {

  XrProtocolType __xr__type();

  List<Object> __xr__requests();

  Object __xr__namespace();

}
