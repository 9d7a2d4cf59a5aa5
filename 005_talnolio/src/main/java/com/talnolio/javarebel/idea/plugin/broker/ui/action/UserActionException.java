package com.talnolio.javarebel.idea.plugin.broker.ui.action;

/**
 * A user's broker action that cannot be done (the message tells the user why).
 */
public class UserActionException extends Exception {

  /**
   * The message is shown to the user as it is, so word it for them.
   */
  public UserActionException(String message) {
    super(message);
  }
}
