/*
 * Names a method by its package, class, method and source file, and works out the fully qualified
 * class name once, in the constructor.
 */
package com.talnolio.xrebel.sdk.protocol.internal;

public class MethodInfo {
    public final String packageName;
    public final String className;
    public final String methodName;
    public final String fqnClassName;
    public final String sourceFile;
    
    /**
     * Stands in for the file name whenever the constructor receives null.
     */
    public static final String UNKNOWN_SRC = "Unknown source";

    
    private MethodInfo() {
        this.packageName = null;
        this.className   = null;
        this.methodName  = null;
        this.fqnClassName = null;
        this.sourceFile  = null;
    }
    
    public MethodInfo(String sourceFile, String packageName, String className, String methodName) {
        // A null source file is replaced by UNKNOWN_SRC, so this constructor never leaves
        // sourceFile null.
        this.sourceFile  = (sourceFile != null) 
            ? sourceFile 
            : UNKNOWN_SRC;
        this.packageName = packageName;
        this.className   = className;
        this.methodName  = methodName;
        // For example, package "a.b" and class "C" give "a.b.C", while a null or empty package
        // gives just "C".
        if (this.packageName != null && this.packageName.length() > 0) {
            this.fqnClassName = this.packageName + "." + this.className;
        } else {
            this.fqnClassName = this.className;
        }
    }

    @Override
    public String toString() {
        // The prefix is dropped only for a null package, so an empty package prints as ".C.m" with
        // a leading dot.
        return (packageName != null ? packageName + "." : "")
        			+ className + "."
        			+ methodName;
    }    
}
