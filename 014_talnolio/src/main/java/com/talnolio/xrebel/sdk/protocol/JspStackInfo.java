/*
 * Immutable description of the JSP behind a stack frame: the file name is expected, while the
 * folder, tag name and tag attribute map may be null. A StackNodeData that holds one is marked as
 * the JSP kind.
 */
package com.talnolio.xrebel.sdk.protocol;

import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

import java.util.Map;

public class JspStackInfo {
  public final String filename;

  @Nullable
  public final String folder;

  @Nullable
  public final String tagName;

  @Nullable
  public final Map<String, String> tagAttributes;

  @SuppressWarnings("unused")
  private JspStackInfo() {
    this.filename = null;
    this.folder = null;
    this.tagName = null;
    this.tagAttributes = null;
  }

  public JspStackInfo(String filename, String folder, String tagName, Map<String, String> tagAttributes) {
    this.filename = filename;
    this.folder = folder;
    this.tagName = tagName;
    this.tagAttributes = tagAttributes;
  }
}
