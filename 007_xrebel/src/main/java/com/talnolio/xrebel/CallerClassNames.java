/*
 * Builds a class-qualified name from the call stack. A null name yields the caller's class name, a
 * dotted name is returned as is, and a bare name gets the caller's class name as its prefix.
 */
package com.talnolio.xrebel;

public abstract class CallerClassNames {
    public static String resolveClassName(String name, int level) {
        // Counts this method's own frame, so level 0 selects the class of whoever called
        // resolveClassName.
        ++level;
        if (name == null) {
            return stackClassName(level);
        } else if (name.contains(".")) {
            return name;
        } else {
            return stackClassName(level) + "." + name;
        }
    }

    private static String stackClassName(int level) {
        // 0 is getStackTrace(), 1 is this method, 2 is its caller
        return Thread.currentThread().getStackTrace()[level + 2].getClassName();
    }
}
