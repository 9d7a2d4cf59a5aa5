/*
 * Joins RebelHandlerBase and HandlerExtension into one type without adding methods.
 */
package com.talnolio.xrebel;

public interface RebelHandlerExtended extends RebelHandlerBase, HandlerExtension {

}
