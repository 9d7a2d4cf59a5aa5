/*
 * Builds a text banner in one buffer. build writes an opening delimiter block, then the subclass
 * body from addBody, then a closing delimiter. logBannerToConsole sends the result to the console
 * one line at a time. Subclasses fill the body only through the protected addLine and addSection
 * helpers.
 */
package com.talnolio.xrebel.util;

import com.talnolio.xrebel.logging.sdk.console.ConsoleLogger;

public abstract class BannerBuilder {
  
  private static final String BANNER_DELIMITER = "################################################################";
  private static final String BANNER_SECTION = "****************************************************************";
  
  private final StringBuilder sb = new StringBuilder(1024);
  
  protected abstract void addBody();
  
  public String build() {
    addDelimiter();
    
    addBody();
    
    addDelimiter();
    
    return sb.toString();
  }
  
  /**
   * Prints banner via given console logger.
   */
  public void logBannerToConsole(ConsoleLogger consoleLogger) {
    // Splitting on newline matches the "\n" that addLine appends after each line.
    String[] lines = build().split("\n");
    for (String line : lines) {
      consoleLogger.showInfo(line);
    }
    // print extra line for space
    consoleLogger.showInfo("");
  }
  
  private void addDelimiter() {
    addLine();
    addLine(BANNER_DELIMITER);
    addLine();
  }
  
  protected void addSection() {
    addLine(BANNER_SECTION);
  }
  
  protected void addLine() {
    addLine("");
  }
  
  protected void addLine(String line) {
    sb.append(line);
    sb.append("\n");
  }
  
}
