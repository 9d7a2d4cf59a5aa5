/*
 * Exposes a set of headers as an array of Pair objects.
 */
package com.talnolio.xrebel.sdk.io.http;

import com.talnolio.xrebel.sdk.protocol.Pair;

public interface XrIoHttpHeaders {

	public Pair[] __xr__getHeaders();
}
