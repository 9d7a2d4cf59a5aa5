/*
 * Interface extending ObjectMethodFilter that adds no methods of its own.
 */
package com.talnolio.xrebel;

public interface RebelHandlerMarker extends ObjectMethodFilter {
}
