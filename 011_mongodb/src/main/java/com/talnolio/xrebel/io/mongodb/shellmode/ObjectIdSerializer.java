package com.talnolio.xrebel.io.mongodb.shellmode;

import com.mongodb.util.ObjectSerializer;

/**
 * Writes an ObjectId as ObjectId(hex), serializing its toString form as a string argument.
 */
public final class ObjectIdSerializer extends ShellModeSerializer {

  public ObjectIdSerializer(final ObjectSerializer underlying) {
    super(underlying, "ObjectId");
  }

  @Override
  protected void serializeArgs(final Object obj, final StringBuilder buf) {
    underlying.serialize(obj.toString(), buf);
  }

}
