/*
 * Holds one node of a call tree for the protocol: the method's identity, its cumulative and own
 * time, flags, links to IO and ORM queries, and child nodes in traces, which makes the structure
 * recursive. Every field is final except diff and collapsed, which can be set after construction.
 * kind is not passed in; it is derived from jsp.
 */
package com.talnolio.xrebel.sdk.protocol;

import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

import java.util.List;
import java.util.UUID;

public class StackNodeData {
    /**
     * JSP is the only constant, so kind is either JSP or null.
     */
    public enum StackNodeKind { JSP }
    
    @Nullable public final String packageName;
    public final String className;
    public final String methodName;
    public final String sourceFileName;
    public final double cumulativeTime;
    public final double ownTime;
    public final boolean hidden;
    @Nullable public final StackNodeKind kind;
    @Nullable public final JspStackInfo jsp;
    public final List<String> ioQueries;
    @Nullable public final UUID ormQuery;
    @Nullable public final Boolean asyncStart;
    @Nullable public final Boolean async;
    public final List<StackNodeData> traces;
    
    @Nullable public Diff diff;
    @Nullable public Boolean collapsed;
    
    /**
     * Private no-argument constructor that sets every final field to null, zero or false; only
     * reflection can call it from outside the class, and diff and collapsed stay null.
     */
    private StackNodeData() {
        this.packageName      = null;
        this.className        = null;
        this.methodName       = null;
        this.sourceFileName   = null;
        this.cumulativeTime   = 0.0D;
        this.ownTime          = 0.0D;
        this.hidden           = false;

        this.kind    = null;
        this.jsp     = null;
        
        this.ioQueries        = null;
        this.ormQuery         = null;
        this.traces           = null;
        this.asyncStart       = null;
        this.async            = null;
    }
    
    public StackNodeData(
        String             packageName,
        String             className,
        String             methodName,
        String             sourceFileName,
        double             cumulativeTime,
        double             ownTime,
        boolean            hidden,
        JspStackInfo       jsp,
        List<String>       ioQueries,
        UUID               ormQuery,
        List<StackNodeData> traces,
        Boolean            asyncStart,
        Boolean            async
    ) {
        this.packageName      = packageName;
        this.className        = className;
        this.methodName       = methodName;
        this.sourceFileName   = sourceFileName;
        this.cumulativeTime   = cumulativeTime;
        this.ownTime          = ownTime;
        this.hidden           = hidden;

        // kind follows jsp: a non-null jsp gives JSP and a null jsp gives null, so in both
        // constructors kind and jsp are either both set or both null.
        this.kind             = jsp != null
                                        ? StackNodeKind.JSP
                                        : null;
        this.jsp              = jsp;
        
        // The lists are stored as given, without a copy, so later changes to the caller's list
        // show up in this node.
        this.ioQueries        = ioQueries;
        this.ormQuery         = ormQuery;
        this.traces           = traces;
        this.asyncStart       = asyncStart;
        this.async            = async;
    }
    
    @Override
    public String toString() {
        // The three parts are joined with dots, and a null part prints as "null", for example
        // "StackNodeData [null.Foo.bar]".
        return "StackNodeData ["
               + packageName + "."
               + className + "."
               + methodName
        + "]";
    }
}
