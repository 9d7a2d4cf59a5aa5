/*
 * Checked exception whose message explains why a template variable failed.
 */
package com.talnolio.xrebel.customprofiling.nametemplates;

public class NameTemplateException extends Exception {
  public NameTemplateException(String reason) {
    super(reason);
  }
}
