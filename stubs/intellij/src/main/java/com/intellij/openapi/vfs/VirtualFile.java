// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.vfs;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolder;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class VirtualFile implements UserDataHolder {
    private final Map<Key<?>, Object> userData = new ConcurrentHashMap<>();
    private Charset charset = StandardCharsets.UTF_8;

    public abstract String getName();
    public abstract String getPath();
    public String getUrl() { return "file://" + getPath(); }
    public String getCanonicalPath() { return getPath(); }
    public String getPresentableUrl() { return getPath().replace('/', java.io.File.separatorChar); }
    public abstract VirtualFile getParent();
    public abstract VirtualFile[] getChildren();
    public abstract boolean isDirectory();
    public abstract boolean isValid();
    public boolean exists() { return isValid(); }
    public abstract long getModificationStamp();
    public abstract long getLength();
    public abstract InputStream getInputStream() throws IOException;
    public abstract OutputStream getOutputStream(Object requestor) throws IOException;
    public abstract byte[] contentsToByteArray() throws IOException;
    public abstract void delete(Object requestor) throws IOException;
    public abstract void move(Object requestor, VirtualFile newParent) throws IOException;
    public abstract VirtualFile createChildData(Object requestor, String name) throws IOException;
    public abstract VirtualFile createChildDirectory(Object requestor, String name) throws IOException;
    public void refresh(boolean asynchronous, boolean recursive) {}

    public VirtualFile findChild(String name) {
        VirtualFile[] children = getChildren();
        if (children == null) return null;
        for (VirtualFile child : children) if (child.getName().equals(name)) return child;
        return null;
    }

    public VirtualFile findFileByRelativePath(String relPath) {
        VirtualFile f = this;
        for (String part : relPath.split("/")) {
            if (part.isEmpty() || part.equals(".")) continue;
            f = part.equals("..") ? f.getParent() : f.findChild(part);
            if (f == null) return null;
        }
        return f;
    }

    public VirtualFile findOrCreateChildData(Object requestor, String name) throws IOException {
        VirtualFile child = findChild(name);
        return child != null ? child : createChildData(requestor, name);
    }

    public Charset getCharset() { return charset; }
    public void setCharset(Charset charset) { this.charset = charset; }
    public String getExtension() {
        int dot = getName().lastIndexOf('.');
        return dot < 0 ? null : getName().substring(dot + 1);
    }
    @Override @SuppressWarnings("unchecked") public <T> T getUserData(Key<T> key) { return (T) userData.get(key); }
    @Override public <T> void putUserData(Key<T> key, T value) { if (value == null) userData.remove(key); else userData.put(key, value); }
    @Override public String toString() { return "file://" + getPath(); }
}
