/*
 * Describes a thrown exception: its id, the id of its request, the class name, the message, the
 * date value and its stack of StackTraceElem frames. The cause field points to another instance of
 * the same class, so a chain of causes forms a linked list that ends at a null cause.
 */
package com.talnolio.xrebel.sdk.protocol;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonProperty;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

public class ThrowableDataWire {
    
    public final String id;
    public final String requestId;
    /**
     * The JSON name is "class", which cannot be a Java field name.
     */
    @JsonProperty("class")
    public final String clazz;
    @Nullable
    public final String message;
    public final long date;
    @Nullable
    public final ThrowableDataWire cause;
    public final StackTraceElem[] stack;
    
    private ThrowableDataWire() {
        this.id          = null;
        this.requestId   = null;
        this.clazz       = null;
        this.message     = null;
        this.date        = 0;
        this.cause       = null;
        this.stack       = null;
    }
    
    public ThrowableDataWire(String id, String requestId, String clazz, String message, long date, ThrowableDataWire cause, StackTraceElem[] stack) {
        this.id        = id;
        this.requestId = requestId;
        this.clazz     = clazz;
        this.message   = message;
        this.date      = date;
        this.cause     = cause;
        // The array is stored as given, so changes the caller makes to its elements show up here.
        this.stack     = stack;
    }
}
