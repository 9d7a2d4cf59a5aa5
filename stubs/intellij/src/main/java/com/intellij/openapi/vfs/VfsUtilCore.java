// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.vfs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class VfsUtilCore {
    public static String loadText(VirtualFile file) throws IOException {
        try (InputStream in = file.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(file.getCharset());
        }
    }

    public static File virtualToIoFile(VirtualFile file) {
        return new File(file.getPath().replace('/', File.separatorChar));
    }

    public static String getRelativePath(VirtualFile file, VirtualFile ancestor, char separator) {
        String f = file.getPath(), a = ancestor.getPath();
        if (f.equals(a)) return "";
        if (!f.startsWith(a.endsWith("/") ? a : a + "/")) return null;
        String rel = f.substring(a.length() + (a.endsWith("/") ? 0 : 1));
        return rel.replace('/', separator);
    }

    /** Walks the tree depth first; a visitor result that skips to a file ends the walk below that file. */
    public static VirtualFileVisitor.Result visitChildrenRecursively(VirtualFile file, VirtualFileVisitor<?> visitor) {
        VirtualFileVisitor.Result r = visitor.visitFileEx(file);
        if (r.skipToParent != null) return r;
        if (r.skipChildren || !file.isDirectory()) return VirtualFileVisitor.CONTINUE;
        for (VirtualFile child : file.getChildren()) {
            VirtualFileVisitor.Result cr = visitChildrenRecursively(child, visitor);
            if (cr.skipToParent != null) {
                if (cr.skipToParent.equals(file)) return VirtualFileVisitor.CONTINUE;
                return cr;
            }
        }
        return VirtualFileVisitor.CONTINUE;
    }
}
