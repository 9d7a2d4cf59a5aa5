// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.vfs;

public abstract class VirtualFileVisitor<T> {
    public static final class Result {
        public final boolean skipChildren;
        public final VirtualFile skipToParent;
        private Result(boolean skipChildren, VirtualFile skipToParent) {
            this.skipChildren = skipChildren;
            this.skipToParent = skipToParent;
        }
    }

    public static final Result CONTINUE = new Result(false, null);
    public static final Result SKIP_CHILDREN = new Result(true, null);

    public static class Option {}

    protected VirtualFileVisitor(Option... options) {}

    public boolean visitFile(VirtualFile file) { return true; }

    public Result visitFileEx(VirtualFile file) {
        return visitFile(file) ? CONTINUE : SKIP_CHILDREN;
    }

    protected static Result skipTo(VirtualFile parentToSkipTo) {
        return new Result(true, parentToSkipTo);
    }
}
