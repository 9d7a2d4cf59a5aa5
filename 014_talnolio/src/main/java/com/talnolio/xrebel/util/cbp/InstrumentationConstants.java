package com.talnolio.xrebel.util.cbp;

/**
 * Shared constant for ASM visitors; it declares no methods.
 */
public interface InstrumentationConstants {
  /**
   * ASM API version used for instrumentation.
   */
  int ASM = 458752;
}
