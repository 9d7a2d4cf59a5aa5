// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.vfs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class VfsUtil extends VfsUtilCore {
    public static VirtualFile findFileByIoFile(File file, boolean refreshIfNeeded) {
        return LocalFileSystem.getInstance().findFileByIoFile(file);
    }

    public static VirtualFile createDirectoryIfMissing(String directoryPath) throws IOException {
        File dir = new File(directoryPath);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create directory " + dir);
        return LocalFileSystem.getInstance().findFileByIoFile(dir);
    }

    public static VirtualFile copy(Object requestor, VirtualFile file, VirtualFile toDir) throws IOException {
        File target = new File(virtualToIoFile(toDir), file.getName());
        Files.copy(virtualToIoFile(file).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return LocalFileSystem.getInstance().findFileByIoFile(target);
    }

    public static void saveText(VirtualFile file, String text) throws IOException {
        try (OutputStream out = file.getOutputStream(null)) {
            out.write(text.getBytes(file.getCharset()));
        }
    }
}
