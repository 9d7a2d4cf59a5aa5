// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.util.io;

import java.io.File;

public final class FileUtil {
    private FileUtil() {}
    public static boolean isAncestor(String ancestor, String file, boolean strict) {
        return isAncestor(new File(ancestor), new File(file), strict);
    }
    public static boolean isAncestor(File ancestor, File file, boolean strict) {
        File parent = strict ? file.getAbsoluteFile().getParentFile() : file.getAbsoluteFile();
        File a = ancestor.getAbsoluteFile();
        while (parent != null) {
            if (parent.equals(a)) return true;
            parent = parent.getParentFile();
        }
        return false;
    }
    public static String toSystemDependentName(String path) {
        return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    }
    public static String toSystemIndependentName(String path) {
        return path.replace('\\', '/');
    }
}
