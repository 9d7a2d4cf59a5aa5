// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.javaee.web;

import com.intellij.openapi.vfs.VirtualFile;

public class WebRoot {
    private final VirtualFile file;
    private final String uri;
    public WebRoot(VirtualFile file, String uri) { this.file = file; this.uri = uri; }
    public VirtualFile getFile() { return file; }
    public String getDirectoryUrl() { return file == null ? null : file.getUrl(); }
    public String getURI() { return uri; }
}
