/*
 * A stack frame made of class, method, file and line, plus two optional markers for an ORM query
 * and an async start. Instances are never changed; withOrmQueryId and withAsyncStart return a new
 * copy with one field replaced, so markers are attached by chaining, as in new
 * StackTraceElem(ste).withOrmQueryId(id).withAsyncStart(true).
 */
package com.talnolio.xrebel.sdk.protocol;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonProperty;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

import java.util.UUID;

public final class StackTraceElem {
    /**
     * The JSON name is "class", which cannot be a Java field name.
     */
    @JsonProperty("class")
    public final String clazz;
    public final String method;
        
    @Nullable
    public final String file;
    public final int line;
    @Nullable
    public final UUID ormQueryId; // if set then it means this line is an ormQuery
    @Nullable
    public final Boolean asyncStart; // if set then it means this line is a start of a new async thread

    private StackTraceElem() {
        this.clazz        = null;
        this.method       = null;
        this.file         = null;
        this.line         = 0;
        this.ormQueryId   = null;
        this.asyncStart   = null;
    }
    
    /**
     * The only constructor that sets the markers; both public constructors pass null for them.
     */
    private StackTraceElem(String clazz, String method, String file, int line, UUID ormQueryId, Boolean asyncStart) {
        this.clazz        = clazz;
        this.method       = method;
        this.file         = file;
        this.line         = line;
        this.ormQueryId   = ormQueryId;
        this.asyncStart   = asyncStart;
    }
    
    public StackTraceElem(String clazz, String method, String file, int line) {
        this(clazz, method, file, line, null, null);
    }

    /**
     * Takes its fields from a java.lang.StackTraceElement, whose file name can be null and whose
     * line number is negative when unknown.
     */
    public StackTraceElem(StackTraceElement ste) {
        this(ste.getClassName(), ste.getMethodName(), ste.getFileName(), ste.getLineNumber());
    }
    
    public StackTraceElem withOrmQueryId(UUID ormQueryId) {
        // The existing asyncStart is carried over, so the order of the with-calls does not matter.
        return new StackTraceElem(this.clazz, this.method, this.file, this.line, ormQueryId, this.asyncStart);
    }

    public StackTraceElem withAsyncStart(Boolean asyncStart) {
        return new StackTraceElem(this.clazz, this.method, this.file, this.line, this.ormQueryId, asyncStart);
    }
}
