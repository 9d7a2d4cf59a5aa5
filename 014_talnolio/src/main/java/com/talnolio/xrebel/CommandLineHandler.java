/*
 * A CliCommandHandler that takes the raw argument array and returns a boolean.
 */
package com.talnolio.xrebel;

public interface CommandLineHandler extends CliCommandHandler {
  boolean handle(String[] args);
}
