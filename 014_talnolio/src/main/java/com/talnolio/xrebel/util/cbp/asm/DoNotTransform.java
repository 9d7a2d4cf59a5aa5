package com.talnolio.xrebel.util.cbp.asm;

/**
 * Thrown when the byte code of a class should be left untransformed.
 */
public class DoNotTransform extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public DoNotTransform(String message) {
    super(message);
  }

  @Override
  public Throwable fillInStackTrace() {
    return null;
  }

}
