/*
 * Splits a dotted class name at its last dot into a package part and a simple-name part.
 */
package com.talnolio.xrebel;

/**
 * Parts of a full classname, split into package and simple name.
 */
public class ClassNameParts {
    public final String packageName;
    public final String simpleName;

    public ClassNameParts(String fullClassName) {
        String pkgName = null;
        String className = "";
        if (fullClassName != null) {
            // For "a.b.C" this yields "a.b" and "C"; with no dot the package stays null and the
            // whole string is the simple name, and a trailing dot leaves the simple name empty.
            int idx = fullClassName.lastIndexOf('.');
            if (idx >= 0) pkgName = fullClassName.substring(0, idx);
            if (idx < fullClassName.length()-1) className = fullClassName.substring(idx + 1);
        }
        

        this.simpleName = className;
        this.packageName = pkgName;
    }
}
