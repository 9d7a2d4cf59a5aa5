/*
 * An empty class that Event holds in its nullable stackTrace field.
 */
package com.talnolio.xhub.xrprotocol.stack;

public class StackTrace {
}
