/*
 * Contract for building a Target protocol object from a request context alone.
 */
package com.talnolio.xrebel.sdk.toprotocol;

import com.talnolio.xrebel.sdk.collectors.RequestContext;

public interface RequestConverter<Target> {
	Target toProtocolObject(RequestContext source);
}
