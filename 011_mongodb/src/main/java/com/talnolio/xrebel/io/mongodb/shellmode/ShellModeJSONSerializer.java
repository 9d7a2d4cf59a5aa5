/*
 * Builds, on first use, a strict MongoDB JSON serializer with shell-mode overrides for dates,
 * timestamps, binary data, byte arrays, ObjectIds, patterns, DB references and min/max keys, then
 * routes every call through it. Most overrides hold the same wrapper as their underlying
 * serializer, so values nested in their arguments also get shell-mode output.
 */
package com.talnolio.xrebel.io.mongodb.shellmode;

import com.mongodb.DBRefBase;
import com.mongodb.util.JSONSerializers;
import com.talnolio.xrebel.sdk.io.mongodb.JSONSerializer;

import java.util.Date;
import java.util.regex.Pattern;

import org.bson.types.BSONTimestamp;
import org.bson.types.Binary;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;

public final class ShellModeJSONSerializer implements JSONSerializer {

  private volatile ClassMapBasedObjectSerializerAccessor underlying;

  public String toJSON(Object obj) {
    // Double-checked lazy initialization: the volatile field is assigned only after every
    // registration, so other threads never see a partly configured serializer.
    if (underlying == null) {
      synchronized (this) {
        if (underlying == null) {
          ClassMapBasedObjectSerializerAccessor strict = new ClassMapBasedObjectSerializerAccessor(JSONSerializers.getStrict());

          strict.addSerializer(Date.class, new DateSerializer(strict));
          strict.addSerializer(BSONTimestamp.class, new BSONTimestampSerializer(strict));
          strict.addSerializer(Binary.class, new BinarySerializer(strict));
          strict.addSerializer(byte[].class, new ByteArraySerializer(strict));
          strict.addSerializer(ObjectId.class, new ObjectIdSerializer(strict));
          // The pattern and min/max key serializers take no underlying serializer because they
          // write all their text directly.
          strict.addSerializer(Pattern.class, new PatternSerializer());
          strict.addSerializer(DBRefBase.class, new DBRefBaseSerializer(strict));
          strict.addSerializer(MinKey.class, new ShellModeNoArgsSerializer("MinKey"));
          strict.addSerializer(MaxKey.class,  new ShellModeNoArgsSerializer("MaxKey"));
          underlying = strict;
        }
      }
    }
    return underlying.serialize(obj);
  }

}
