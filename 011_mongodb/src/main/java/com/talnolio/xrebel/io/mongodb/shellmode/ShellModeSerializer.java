/*
 * Base for serializers that write TypeName(args): a subclass supplies only the arguments. The
 * string-returning form builds a fresh buffer and delegates to the buffer form.
 */
package com.talnolio.xrebel.io.mongodb.shellmode;

import com.mongodb.util.ObjectSerializer;

public abstract class ShellModeSerializer implements ObjectSerializer {

  /**
   * Subclasses write each argument through this serializer, so arguments get the same formatting
   * as the rest of the document.
   */
  protected final ObjectSerializer underlying;
  protected final String typeName;

  public ShellModeSerializer(final ObjectSerializer underlying, final String typeName) {
    this.underlying = underlying;
    this.typeName = typeName;
  }

  @Override
  public void serialize(final Object obj, final StringBuilder buf) {
    buf.append(typeName);
    buf.append("(");
    // If a subclass throws here, the buffer is left holding the partial text TypeName( with no
    // closing parenthesis.
    serializeArgs(obj, buf);
    buf.append(")");
  }

  protected abstract void serializeArgs(Object arg, StringBuilder buf);

  @Override
  public String serialize(final Object obj) {
    final StringBuilder buf = new StringBuilder();
    serialize(obj, buf);
    return buf.toString();
  }

}
