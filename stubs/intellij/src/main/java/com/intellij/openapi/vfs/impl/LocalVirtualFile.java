// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.vfs.impl;

import com.intellij.openapi.vfs.VirtualFile;
import java.io.*;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/** A virtual file of the stand-in host: a java.io.File on the local disk. */
public class LocalVirtualFile extends VirtualFile {
    private File file;

    public LocalVirtualFile(File file) { this.file = file.getAbsoluteFile(); }

    public File getFile() { return file; }
    @Override public String getName() { return file.getName(); }
    @Override public String getPath() { return file.getPath().replace(File.separatorChar, '/'); }
    @Override public VirtualFile getParent() { File p = file.getParentFile(); return p == null ? null : new LocalVirtualFile(p); }
    @Override public VirtualFile[] getChildren() {
        File[] files = file.listFiles();
        if (files == null) return new VirtualFile[0];
        Arrays.sort(files);
        VirtualFile[] out = new VirtualFile[files.length];
        for (int i = 0; i < files.length; i++) out[i] = new LocalVirtualFile(files[i]);
        return out;
    }
    @Override public boolean isDirectory() { return file.isDirectory(); }
    @Override public boolean isValid() { return file.exists(); }
    @Override public long getModificationStamp() { return file.lastModified(); }
    @Override public long getLength() { return file.length(); }
    @Override public InputStream getInputStream() throws IOException { return new FileInputStream(file); }
    @Override public OutputStream getOutputStream(Object requestor) throws IOException { return new FileOutputStream(file); }
    @Override public byte[] contentsToByteArray() throws IOException { return Files.readAllBytes(file.toPath()); }
    @Override public void delete(Object requestor) throws IOException { Files.deleteIfExists(file.toPath()); }
    @Override public void move(Object requestor, VirtualFile newParent) throws IOException {
        File target = new File(newParent.getPath(), file.getName());
        Files.move(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        file = target;
    }
    @Override public VirtualFile createChildData(Object requestor, String name) throws IOException {
        File child = new File(file, name);
        if (!child.exists() && !child.createNewFile()) throw new IOException("Cannot create " + child);
        return new LocalVirtualFile(child);
    }
    @Override public VirtualFile createChildDirectory(Object requestor, String name) throws IOException {
        File child = new File(file, name);
        if (!child.isDirectory() && !child.mkdirs()) throw new IOException("Cannot create " + child);
        return new LocalVirtualFile(child);
    }
    @Override public boolean equals(Object o) { return o instanceof LocalVirtualFile && ((LocalVirtualFile) o).file.equals(file); }
    @Override public int hashCode() { return file.hashCode(); }
}
