/*
 * Writes a BSON timestamp as Timestamp(time, inc), passing both numbers through the shared
 * serializer.
 */
package com.talnolio.xrebel.io.mongodb.shellmode;

import com.mongodb.util.ObjectSerializer;

import org.bson.types.BSONTimestamp;

public final class BSONTimestampSerializer extends ShellModeSerializer {

  public BSONTimestampSerializer(final ObjectSerializer underlying) {
    super(underlying, "Timestamp");
  }

  @Override
  protected void serializeArgs(final Object obj, final StringBuilder buf) {
    BSONTimestamp t = (BSONTimestamp) obj;
    // Both int fields are boxed so the underlying serializer writes them as numbers; the time
    // comes first, then the increment.
    underlying.serialize(Integer.valueOf(t.getTime()), buf);
    buf.append(", ");
    underlying.serialize(Integer.valueOf(t.getInc()), buf);
  }

}
