/*
 * Generic contract for turning a Source value into a Target, with the request context available
 * during conversion.
 */
package com.talnolio.xrebel.sdk.toprotocol;

import com.talnolio.xrebel.sdk.collectors.RequestContext;

public interface ProtocolConverter<Source, Target> {
	Target toProtocolObject(Source source, RequestContext context);
}
