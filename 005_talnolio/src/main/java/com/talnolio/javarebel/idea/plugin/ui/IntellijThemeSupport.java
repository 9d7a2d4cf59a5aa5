/*
 * Tells the shared theme support that light mode is on whenever the current IDE theme is bright.
 */
package com.talnolio.javarebel.idea.plugin.ui;

import com.intellij.ui.JBColor;

import org.zeroturnaround.jrebel.ide.common.ThemeSupport;

public class IntellijThemeSupport extends ThemeSupport {
  @Override
  public boolean isLightMode() {
    return JBColor.isBright();
  }
}
