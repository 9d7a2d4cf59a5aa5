package org.zeroturnaround.javarebel;

/** A message of the licensing code to the user. */
public class LicensingMessage {

  private final String text;

  public LicensingMessage(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  @Override
  public String toString() {
    // This returns the bare text so the message reads as is where it is concatenated; it may be
    // null.
    return text;
  }
}
