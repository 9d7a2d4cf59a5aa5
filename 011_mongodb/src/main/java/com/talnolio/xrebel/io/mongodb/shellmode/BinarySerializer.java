/*
 * Writes a BSON Binary value as BinData(type, data), with the subtype byte first and the payload
 * Base64-encoded.
 */
package com.talnolio.xrebel.io.mongodb.shellmode;

import com.mongodb.util.Base64Codec;
import com.mongodb.util.ObjectSerializer;

import org.bson.types.Binary;

public class BinarySerializer extends ShellModeSerializer {

  public BinarySerializer(ObjectSerializer underlying) {
    super(underlying, "BinData");
  }

  @Override
  protected void serializeArgs(Object obj, StringBuilder buf) {
    final Binary bin = (Binary) obj;
    underlying.serialize(Byte.valueOf(bin.getType()), buf);
    buf.append(", ");
    // The bytes are encoded to a string first, so the underlying serializer handles a string
    // rather than the raw array.
    underlying.serialize(new Base64Codec().encode(bin.getData()), buf);
  }

}
