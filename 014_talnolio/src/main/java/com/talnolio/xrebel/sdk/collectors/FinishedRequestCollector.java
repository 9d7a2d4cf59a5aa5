/*
 * Receives a request context once its request has finished.
 */
package com.talnolio.xrebel.sdk.collectors;

public interface FinishedRequestCollector {
	void submit(RequestContext ctx);
}
