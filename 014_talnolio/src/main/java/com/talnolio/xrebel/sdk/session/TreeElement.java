/*
 * Mutable row of a snapshot tree, tied to its parent through parentId and holding the display
 * text, tooltips, size and diff for that row.
 */
package com.talnolio.xrebel.sdk.session;

public class TreeElement {
  public String id;
  public String parentId;
  public int depth = 0;
  public boolean highlight = false;
  public String name;
  public String nameTooltip;
  public String value;
  public String tooltip;
  public long size = 0;
  public long diff = 0;
  public boolean isDirect = true;
  public boolean onMainPath = true;
  public boolean outOfBounds = false;
  public String mainPath;
  /**
   * The order and the mark range all default to -1 until set.
   */
  public int order = -1;
  public String elementType;
  public String sizeTooltip;
  public String diffTooltip;
  public int markStart = -1;
  public int markEnd = -1;

  @Override
  public String toString() {
    // Prints only id, name and value and leaves out every other field.
    return "TreeElement [id=" + id + ", name=" + name + ", value=" + value + "]";
  }
}
