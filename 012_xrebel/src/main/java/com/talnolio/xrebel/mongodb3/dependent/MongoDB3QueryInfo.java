package com.talnolio.xrebel.mongodb3.dependent;

import com.mongodb.MongoNamespace;
import com.mongodb.client.model.BulkWriteOptions;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.mongodb3.sdk.MethodTypeLookup;
import com.talnolio.xrebel.mongodb3.sdk.XrGetMore;
import com.talnolio.xrebel.mongodb3.sdk.XrMongoDBProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Collects the protocols, timings and row count of one logical query and builds its shell text
 * incrementally.
 */
public class MongoDB3QueryInfo {

  private static final Logger log = LoggerFactory.getLogger("MongoDB");
  final long created = System.currentTimeMillis();
  /**
   * The builder for the queries
   */
  private final MongoDB3QueryBuilder builder;
  /**
   * The protocols added to this query
   */
  private final List<XrMongoDBProtocol> protocols = new ArrayList<XrMongoDBProtocol>(1);

  /**
   * Is incrementally built query
   */
  private final StringBuilder query = new StringBuilder();
  /**
   * The completed query, built once on first request
   */
  private volatile String fullQuery;
  /**
   * Is set at runtime
   */
  private volatile String queryPrefix = "db.";

  /**
   * The latch that makes sure that setResults or addResults has been called before getNumRows()
   */
  private CountDownLatch rowCountLatch = new CountDownLatch(1);
  /**
   * Is set at runtime, if available
   */
  private volatile int numRows = 0;
  volatile BulkWriteOptions bulkWriteOptions;
  /**
   * Is set at runtime, from the namespace of the first protocol
   */
  volatile String collectionName;
  /**
   * Is set at runtime, from a driver
   */
  volatile long duration = 0;
  /**
   * The number of roundtrips of this query
   */
  volatile int roundtrips = 1;
  /**
   * The batch size of this query
   */
  volatile Integer batchSize;
  volatile Long cursorId;
  /**
   * An exception
   */
  Exception exception;
  /**
   * The name of the method
   */
  String methodName;

  /**
   * Constructor
   *
   * @param builder The builder for the protocol
   */
  MongoDB3QueryInfo(MongoDB3QueryBuilder builder) {
    this.builder = builder;
  }

  public void setOptions(BulkWriteOptions options) {
    bulkWriteOptions = options;
  }

  synchronized void addProtocol(XrMongoDBProtocol protocol) {
    // The first protocol fixes the collection name and prefix; later protocols are only separated
    // with ";\n".
    if (protocols.isEmpty()) {
      MongoNamespace namespace = (MongoNamespace) protocol.__xr__namespace();
      this.collectionName = (namespace != null ? namespace.getCollectionName() : null);
      // bulkWriteOptions must be set before the first protocol arrives, or the bulk header is
      // never written.
      if (shouldShowAsBulkWrite()) {
        this.query.append("var bulk = db.");
        this.query.append(this.collectionName);
        this.query.append(bulkWriteOptions.isOrdered() ? ".initializeOrderedBulkOp();\n" : ".initializeUnorderedBulkOp();\n");
        this.queryPrefix = "bulk";
      } else {
        this.queryPrefix = "db." + collectionName;
      }
    } else {
      this.query.append(";\n");
    }
    this.protocols.add(protocol);
    this.builder.appendProtocol(this.query, protocol, this.queryPrefix);
  }

  /**
   * Each getMore is one more roundtrip; the batch size is taken only from the first one.
   */
  synchronized void addGetMoreRequest(XrGetMore getMore) {
    this.addRoundtrip();
    if (batchSize == null) {
      batchSize = getMore.numberToReturn;
    }
  }

  private synchronized void addRoundtrip() {
    this.roundtrips++;
  }

  synchronized void addDuration(long duration) {
    this.duration += duration;
  }

  synchronized void addResults(int numRows) {
    log.debug("addResults this={}, numRows={}", this, numRows);
    this.numRows += numRows;

    // Releases a reader waiting in getNumRows; later calls keep adding rows but the latch stays
    // open.
    this.rowCountLatch.countDown();
  }

  /**
   * Replaces rather than adds to the count, unlike addResults.
   */
  void setResults(int numRows) {
    log.debug("setResults this={}, numRows={}", this, numRows);
    if (this.numRows != 0) {
      log.warn("Overwriting number of rows. old={}, new={}", this.numRows, numRows);
    }
    this.numRows = numRows;
    this.rowCountLatch.countDown();
  }

  int getNumRows() {
    // A zero count may just mean results are not in yet, so wait briefly; after 100 ms or an
    // interrupt the current value, possibly still 0, is returned.
    if (this.numRows == 0) {
      try {
        log.debug("Waiting for latch");
        this.rowCountLatch.await(100, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
      }
    }
    log.debug("getNumRows this={}, numRows={}", this, this.numRows);
    return this.numRows;
  }

  synchronized String previewQuery() {
    return this.query.toString() + " ...";
  }

  /**
   * Finishing appends the closing ";" and bulk execute to the builder, so it must run once; the
   * cached string guards against appending twice.
   */
  synchronized String getFullQuery() {
    if (exception != null) {
      return null;
    }
    if (this.fullQuery == null) {
      this.query.append(";");
      if (shouldShowAsBulkWrite()) {
        this.query.append("\nbulk.execute();");
      }
      this.fullQuery = this.query.toString();
    }
    return this.fullQuery;
  }

  /**
   * For bulkops or errors we don't want to show the full query in the UI (as it is rather long)
   *
   * @return A short version of the query
   */
  synchronized String shortQuery() {
    // Bulk writes show just their initializer line, e.g. "db.users.initializeOrderedBulkOp();".
    String prefix = "db." + this.collectionName;
    if (shouldShowAsBulkWrite()) {
      return prefix + (bulkWriteOptions.isOrdered() ? ".initializeOrderedBulkOp();" : ".initializeUnorderedBulkOp();");
    } else {
      if (exception != null) {
        return builder.getLabelForError(prefix, MethodTypeLookup.forMethod(methodName));
      }

      return this.getFullQuery();
    }
  }

  synchronized boolean hasProtocols() {
    return !this.protocols.isEmpty();
  }

  public synchronized boolean isBulkWrite() {
    return bulkWriteOptions != null;
  }

  public synchronized void setMethodName(String methodName) {
    this.methodName = methodName;
  }

  /**
   * Writes whose collection is "$cmd" are commands and are shown plainly even with bulk options
   * set.
   */
  private boolean shouldShowAsBulkWrite() {
    return this.bulkWriteOptions != null && !"$cmd".equals(this.collectionName);
  }
}
