/*
 * Enumerates the two memory issue kinds, each carrying a readable label in name.
 */
package com.talnolio.xrebel.memory.issues.sdk;

public enum IssueTypes {

  SPARSE_ARRAY("sparse arrays"),
  DUPLICATE_STRING("duplicate strings");

  public final String name;

  IssueTypes(String name) {
    this.name = name;
  }

}
