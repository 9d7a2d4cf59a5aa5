// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.ui.content;

import java.util.ArrayList;
import java.util.List;

public class ContentManager {
    private final List<Content> contents = new ArrayList<>();
    private Content selected;

    public void addContent(Content content) {
        contents.add(content);
        if (selected == null) selected = content;
    }
    public void removeContent(Content content, boolean dispose) {
        contents.remove(content);
        if (selected == content) selected = contents.isEmpty() ? null : contents.get(0);
        if (dispose) content.dispose();
    }
    public Content[] getContents() { return contents.toArray(new Content[0]); }
    public int getContentCount() { return contents.size(); }
    public Content getSelectedContent() { return selected; }
    public void setSelectedContent(Content content) { selected = content; }
}
