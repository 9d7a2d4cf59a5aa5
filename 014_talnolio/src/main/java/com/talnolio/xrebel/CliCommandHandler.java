package com.talnolio.xrebel;

/**
 * Returns true when the arguments were consumed, so the caller can stop trying other handlers.
 */
public interface CliCommandHandler {

  boolean handle(String[] args);

}
