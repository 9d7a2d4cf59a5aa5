package org.zeroturnaround.jrebel.client.constants;

import java.nio.charset.Charset;

public final class JavaConstants {

  /**
   * Every JVM must support UTF-8, so this lookup cannot fail.
   */
  public static final Charset UTF_8 = Charset.forName("UTF-8");

  private JavaConstants() {
  }
}
