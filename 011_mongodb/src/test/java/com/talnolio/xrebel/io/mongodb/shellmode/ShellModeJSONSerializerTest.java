package com.talnolio.xrebel.io.mongodb.shellmode;

import static org.junit.Assert.assertEquals;

import com.mongodb.BasicDBObject;
import com.mongodb.DBRef;

import java.util.Date;
import java.util.regex.Pattern;

import org.bson.types.BSONTimestamp;
import org.bson.types.Binary;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;
import org.junit.Test;

/**
 * MongoDB driver 2: the nested module's serializer renders driver-2 values the way the mongo
 * shell writes them, which is the text the collector shows for a query.
 */
public class ShellModeJSONSerializerTest {

  private final ShellModeJSONSerializer serializer = new ShellModeJSONSerializer();

  @Test
  public void rendersDriverValuesInShellMode() {
    // Any fixed 24-hex-digit id works here. The same text must appear inside ObjectId("...") in
    // the output.
    ObjectId id = new ObjectId("5f0c6a1e9d3b2a0001a1b2c3");
    BasicDBObject query = new BasicDBObject("_id", id)
        .append("at", new Date(1000))
        .append("name", Pattern.compile("^ab.*", Pattern.CASE_INSENSITIVE))
        .append("low", new MinKey())
        .append("raw", new byte[] {1, 2})
        .append("bin", new Binary((byte) 5, new byte[] {3}))
        .append("ts", new BSONTimestamp(5, 1));

    // Worked values: Date(1000) is milliseconds, and CASE_INSENSITIVE becomes the /i flag. A plain
    // byte[] {1, 2} is subtype 0 with Base64 "AQI=", Binary type 5 holding {3} gives "Aw==", and
    // Timestamp keeps its (5, 1) order.
    assertEquals("{ \"_id\" : ObjectId(\"5f0c6a1e9d3b2a0001a1b2c3\") , \"at\" : Date(1000) , \"name\" : /^ab.*/i ,"
        + " \"low\" : MinKey , \"raw\" : BinData(0, \"AQI=\") , \"bin\" : BinData(5, \"Aw==\") , \"ts\" : Timestamp(5, 1)}",
        serializer.toJSON(query));
  }

  @Test
  public void nestedValuesGoThroughTheShellModeSerializers() {
    // The id inside a reference is serialized by the same customised map, not the strict one.
    DBRef ref = new DBRef("users", new ObjectId("5f0c6a1e9d3b2a0001a1b2c3"));
    // If the id went through the strict serializer, it would not appear as ObjectId("...") inside
    // DBRef.
    assertEquals("{ \"owner\" : DBRef(\"users\", ObjectId(\"5f0c6a1e9d3b2a0001a1b2c3\"))}",
        serializer.toJSON(new BasicDBObject("owner", ref)));
  }
}
