package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.util.BannerBuilder;

/**
 * A block of text shown to the user between banner delimiters (licence status, usage notes).
 * Subclasses write the lines in buildReport().
 */
public abstract class TextReport extends BannerBuilder {

  protected abstract void buildReport();

  @Override
  protected final void addBody() {
    // addBody is final, so subclasses add content only through buildReport.
    buildReport();
  }

  protected void addBlankLine() {
    addLine();
  }

  protected void addBorder() {
    addSection();
  }

  /**
   * The report as text, one line per "\n".
   */
  public String render() {
    return build();
  }

  /**
   * Writes every line to the log and to the console.
   */
  public void log(Logger logger) {
    // split drops trailing empty strings, so a final "\n" in the report yields no empty log line.
    for (String line : render().split("\n")) {
      logger.infoEcho(line);
    }
  }
}
