/*
 * An empty final class that StackFrame holds in its nullable metadata field.
 */
package com.talnolio.xhub.xrprotocol.stack;

public final class FrameMetadata {
}
