/*
 * Unchecked exception with an integer error code field and a fixed serialization version.
 */
package com.talnolio.xrebel;

public class XRebelRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private int errorCode;

}
