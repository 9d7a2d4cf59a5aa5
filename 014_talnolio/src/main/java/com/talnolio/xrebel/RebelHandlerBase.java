/*
 * Interface extending Handler that adds no methods of its own.
 */
package com.talnolio.xrebel;

public interface RebelHandlerBase extends Handler {

}
