/*
 * MongoDB flavour of `DBIOQuery`: the same shell-like text serves as both raw and processed query,
 * and the driver name is `"com.mongodb"`. Get-more batches are added to an existing record rather
 * than creating new ones.
 */
package com.talnolio.xrebel.sdk.io.mongodb;

import com.talnolio.xrebel.sdk.io.DBIOQuery;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.stacktrace.StackTraceBuilder;

public class MongoDBIOQuery extends DBIOQuery {
  public final String collection;

  public int batchSize;
  /**
   * Starts at 1 for the initial request; each `addRoundtrip` adds one together with its time and
   * rows.
   */
  public int roundtrips = 1;

  public MongoDBIOQuery(String processedQuery, long timestamp, long duration, StackTraceBuilder stackProvider, int numRowsProcessed, String collection, Exception exception) {
    super(
        /* queryType                */ IOQueryData.QueryType.mongodb,
        /* timestamp                */ timestamp,
        /* duration                 */ duration,
        /* rawQuery                 */ processedQuery,
        /* processedQuery           */ processedQuery,
        /* stackProvider            */ stackProvider,
        /* driverName               */ "com.mongodb",
        /* numRowsProcessed         */ numRowsProcessed,
        /* exception                */ exception
    );
    this.collection = collection;
  }

  public void addRoundtrip(long duration, int numRows) {
    this.roundtrips++;
    this.duration += duration;
    this.numRowsProcessed += numRows;
  }

  /**
   * Adds rows only, leaving the roundtrip count and duration unchanged.
   */
  public void addResults(int numRows) {
    this.numRowsProcessed += numRows;
  }
}
