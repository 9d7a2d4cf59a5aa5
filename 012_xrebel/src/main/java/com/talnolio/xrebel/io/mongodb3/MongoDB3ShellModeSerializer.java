/*
 * Renders BSON values as MongoDB shell-mode JSON for display. A BsonDocument is encoded through a
 * shared BsonDocumentCodec. An Iterable becomes a bracketed, comma-separated list built by calling
 * toJSON again on each element. Any other object gives null.
 */
package com.talnolio.xrebel.io.mongodb3;

import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.io.mongodb.JSONSerializer;

import java.io.StringWriter;

import org.bson.BsonDocument;
import org.bson.codecs.BsonDocumentCodec;
import org.bson.codecs.BsonValueCodecProvider;
import org.bson.codecs.EncoderContext;
import org.bson.codecs.configuration.CodecRegistries;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriter;
import org.bson.json.JsonWriterSettings;

public class MongoDB3ShellModeSerializer implements JSONSerializer {
    
    private static Logger log = LoggerFactory.getLogger("MongoDB");
    
    /**
     * The codec registry comes only from BsonValueCodecProvider, which is enough for BsonDocument
     * contents.
     */
    private final BsonDocumentCodec bsonDocumentCodec = new BsonDocumentCodec(CodecRegistries.fromProviders(new BsonValueCodecProvider()));
    
    
    public String toJSON(Object obj) {
        if (obj instanceof BsonDocument)
            return toJSONImpl((BsonDocument) obj);
        
        // Nested iterables become nested arrays. An empty iterable gives "[]", and an element that
        // is neither document nor iterable appears as "null".
        if (obj instanceof Iterable) {
            StringBuilder buf = new StringBuilder();
            buf.append("[");
            boolean first = true;
            for (Object o : (Iterable) obj) {
                if (first)
                    first = false;
                else
                    buf.append(", ");
                buf.append(toJSON(o));
            }
            buf.append("]");
            return buf.toString();
        } else
            return null;
    }
    
    private String toJSONImpl(BsonDocument obj) {
        try {
            StringWriter buf = new StringWriter();
            // A new writer and buffer are created for each call, so only the codec instance is
            // shared between calls.
            JsonWriter writer = new JsonWriter(buf, new JsonWriterSettings(JsonMode.SHELL));
            bsonDocumentCodec.encode(writer, obj, EncoderContext.builder().build());
            return buf.toString();
        } catch(Exception e) {
            log.info("Failed to format object: " + e);
            return obj.toString();
        }
    }

}
