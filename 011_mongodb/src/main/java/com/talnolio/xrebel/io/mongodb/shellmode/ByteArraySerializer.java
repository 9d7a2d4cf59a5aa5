/*
 * Writes a byte array in shell syntax as a BinData call, passing each argument to the wrapped
 * serializer.
 */
package com.talnolio.xrebel.io.mongodb.shellmode;

import com.mongodb.util.Base64Codec;
import com.mongodb.util.ObjectSerializer;

public final class ByteArraySerializer extends ShellModeSerializer {

	public ByteArraySerializer(ObjectSerializer underlying) {
		super(underlying, "BinData");
	}

	// Writes the binary subtype 0 followed by the Base64-encoded bytes
	@Override protected void serializeArgs(Object obj, StringBuilder buf) {
		underlying.serialize((byte) 0, buf);
		buf.append(", ");
		// The cast throws ClassCastException for any object that is not a byte array.
		underlying.serialize(new Base64Codec().encode((byte[]) obj), buf);
	}

}
