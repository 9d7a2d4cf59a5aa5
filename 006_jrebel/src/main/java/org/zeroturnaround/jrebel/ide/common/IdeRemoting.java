package org.zeroturnaround.jrebel.ide.common;

import com.talnolio.jrebel.remoting.RemotingContext;

/**
 * The remoting context of the running IDE: one for the whole installation.
 */
public class IdeRemoting extends RemotingContext {

  /**
   * Created when the class loads; every caller shares this one context.
   */
  private static final IdeRemoting instance = new IdeRemoting();

  public static IdeRemoting getInstance() {
    return instance;
  }
}
