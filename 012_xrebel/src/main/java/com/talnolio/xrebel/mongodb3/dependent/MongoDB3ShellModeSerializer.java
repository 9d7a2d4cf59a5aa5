/*
 * Writes BSON documents as mongo shell syntax JSON, and handles iterables of them recursively.
 * Each call builds shell-mode JsonWriterSettings in one of two ways: through a constructor that
 * takes a JsonMode if the class has one, or else through reflection via the settings builder and a
 * constructor that takes that builder. If formatting fails, the error is logged and the document's
 * toString is returned.
 */
package com.talnolio.xrebel.mongodb3.dependent;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.io.mongodb.JSONSerializer;

import java.io.StringWriter;
import java.lang.reflect.Constructor;

import org.bson.BsonDocument;
import org.bson.codecs.BsonDocumentCodec;
import org.bson.codecs.BsonValueCodecProvider;
import org.bson.codecs.EncoderContext;
import org.bson.codecs.configuration.CodecProvider;
import org.bson.codecs.configuration.CodecRegistries;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriter;
import org.bson.json.JsonWriterSettings;

public class MongoDB3ShellModeSerializer implements JSONSerializer {

  private static Logger log = LoggerFactory.getLogger("MongoDB");

  private final BsonDocumentCodec bsonDocumentCodec = new BsonDocumentCodec(CodecRegistries.fromProviders(new CodecProvider[]{new BsonValueCodecProvider()}));

  public String toJSON(Object obj) {

    if (obj instanceof BsonDocument) {
      return toJSONImpl((BsonDocument) obj);
    } else if (obj instanceof Iterable) {
      final StringBuilder buf = new StringBuilder();
      buf.append("[");
      boolean first = true;
      for (Object item : (Iterable<?>) obj) {
        if (first) {
          first = false;
        } else {
          buf.append(", ");
        }
        buf.append(toJSON(item));
      }
      buf.append("]");
      return buf.toString();
    }
    // Any other object, including null, gives null.
    return null;
  }

  private String toJSONImpl(BsonDocument obj) {

    try {

      // The settings, including the reflective lookup, are built again on every call.
      JsonWriterSettings settings = null;
      try {
        // This only checks that the one-argument constructor exists. If it is missing,
        // NoSuchMethodException sends control to the builder path.
        JsonWriterSettings.class.getDeclaredConstructor(JsonMode.class);
        settings = new JsonWriterSettings(JsonMode.SHELL);
      } catch (NoSuchMethodException nsme) {
        // newer mongodbs 4
        Object builder = JsonWriterSettings.class.getMethod("builder").invoke(null);
        // The converters are chosen from the builder's mode when the settings are built, so shell
        // mode is set on the builder first.
        builder.getClass().getMethod("outputMode", JsonMode.class).invoke(builder, JsonMode.SHELL);

        // Looks for the declared constructor whose only parameter is the settings builder. It is
        // made accessible just long enough to create the settings, then set back.
        Constructor[] constructors = JsonWriterSettings.class.getDeclaredConstructors();
        Constructor constructor = null;
        for (Constructor constr : constructors) {
          Class<?>[] paramTypes = constr.getParameterTypes();
          if (paramTypes.length == 1 && paramTypes[0].getName().equals("org.bson.json.JsonWriterSettings$Builder")) {
            constructor = constr;
            break;
          }
        }
        if (constructor != null) {
          constructor.setAccessible(true);
          settings = (JsonWriterSettings) constructor.newInstance(builder);
          constructor.setAccessible(false);
        } else {
          // The outer catch handles this, so the result is logged and obj.toString() is returned.
          throw new Exception("Could not match mongo 3 and 4 to your current version. What mongo version are you using?");
        }
      }

      final StringWriter buf = new StringWriter();
      JsonWriter writer = new JsonWriter(buf, settings);
      // The codec's registry holds only BsonValueCodecProvider, which covers the BSON value types
      // that a BsonDocument holds.
      this.bsonDocumentCodec.encode(writer, obj, EncoderContext.builder().build());
      return buf.toString();
    } catch (Exception e) {
      log.info("Failed to format object: " + e);
    }

    // This line is reached only when building or encoding threw an exception.
    return obj.toString();
  }
}
