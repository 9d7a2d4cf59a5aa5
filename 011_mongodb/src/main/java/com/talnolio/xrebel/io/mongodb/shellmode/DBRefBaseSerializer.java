/*
 * Writes a database reference as DBRef(ref, id).
 */
package com.talnolio.xrebel.io.mongodb.shellmode;

import com.mongodb.DBRefBase;
import com.mongodb.util.ObjectSerializer;

public final class DBRefBaseSerializer extends ShellModeSerializer {

  public DBRefBaseSerializer(final ObjectSerializer underlying) {
    super(underlying, "DBRef");
  }

  @Override
  protected void serializeArgs(final Object obj, final StringBuilder buf) {
    final DBRefBase ref = (DBRefBase) obj;
    // The collection name goes first, then the id, each through the shared serializer, so the id
    // also gets any registered shell-mode form.
    underlying.serialize(ref.getRef(), buf);
    buf.append(", ");
    underlying.serialize(ref.getId(), buf);
  }

}
