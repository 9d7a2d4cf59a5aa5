package com.talnolio.xrebel.sdk.wire;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One refused field in an error answer of the registration backend.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FieldError {
  /**
   * Unknown JSON properties are ignored, and absent ones leave these fields null.
   */
  public String field;
  public String message;
}
