package com.talnolio.jrebel.remoting.configuration;

import java.util.List;

/**
 * A web link of rebel.xml: directories whose files appear under {@link #target} in the web root.
 * The target has no leading or trailing '/'; the web root itself is the empty string.
 */
public class Link {

  /**
   * The builder has already trimmed the slashes. The dirs list is kept as given, not copied.
   */
  public final String target;
  public final List<Dir> dirs;

  public Link(String target, List<Dir> dirs) {
    this.target = target;
    this.dirs = dirs;
  }

  @Override
  public String toString() {
    return "Link[" + target + "] " + dirs;
  }
}
