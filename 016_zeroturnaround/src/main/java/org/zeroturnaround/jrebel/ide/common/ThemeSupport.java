package org.zeroturnaround.jrebel.ide.common;

/**
 * Whether the IDE shows a light or a dark theme (the IDE plug-in sets its own).
 */
public abstract class ThemeSupport {

  /**
   * Light mode until the plug-in sets its own. Volatile, so a set instance is seen on every
   * thread.
   */
  private static volatile ThemeSupport instance = new ThemeSupport() {
    @Override
    public boolean isLightMode() {
      return true;
    }
  };

  public static ThemeSupport getInstance() {
    return instance;
  }

  public static void setInstance(ThemeSupport themeSupport) {
    instance = themeSupport;
  }

  public abstract boolean isLightMode();
}
