/*
 * Runtime exception that keeps a name alongside the message passed to RuntimeException.
 */
package com.talnolio.xrebel;

public class NamedRuntimeException extends RuntimeException {
  private static final long serialVersionUID = 7922042602454350470L;
  private final String name;

  public NamedRuntimeException(String name, String msg) {
    super(msg);
    this.name = name;
  }
}
