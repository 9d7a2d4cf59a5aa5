/*
 * Writes a fixed type name such as MinKey or MaxKey, with no parentheses.
 */
package com.talnolio.xrebel.io.mongodb.shellmode;

import com.mongodb.util.ObjectSerializer;

public final class ShellModeNoArgsSerializer implements ObjectSerializer {

  private final String typeName;

  public ShellModeNoArgsSerializer(final String typeName) {
    this.typeName = typeName;
  }

  @Override
  public void serialize(final Object obj, final StringBuilder buf) {
    // The value itself is never read, so any argument, including null, gives the same text.
    buf.append(typeName);
  }

  @Override
  public String serialize(final Object obj) {
    final StringBuilder buf = new StringBuilder();
    serialize(obj, buf);
    return buf.toString();
  }

}
