/*
 * Records MongoDB driver calls per thread and turns them into query records for an IO collector.
 * Hooks are expected in nesting order: onStartCall, then onExecute for each protocol sent, then
 * onReturn or onError, then onEndCall. A thread-local StackInfo carries the nesting depth, start
 * time and current query between these hooks. Cursor ids link later getMore batches back to the
 * query that opened the cursor, through a per-request cursor collector. When the outermost call
 * ends, the query is either added to the IO collector as a stub or, if it was already registered,
 * only gets extra duration.
 */
package com.talnolio.xrebel.mongodb3.dependent;

import com.mongodb.ServerCursor;
import com.mongodb.bulk.BulkWriteResult;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.BulkWriteOptions;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.mongodb3.sdk.MongoDbCollector;
import com.talnolio.xrebel.mongodb3.sdk.XrGetMore;
import com.talnolio.xrebel.mongodb3.sdk.XrMongoDBProtocol;
import com.talnolio.xrebel.mongodb3.sdk.XrProtocolType;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.io.mongodb.XrBsonArrayWrapper;
import com.talnolio.xrebel.sdk.io.mongodb.XrQueryResult;

import java.util.List;

import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInt64;

public class MongoDBCollectorImpl implements MongoDbCollector {

  private static final Logger log = LoggerFactory.getLogger("MongoDB");
  /**
   * Holds one state per thread; it is removed when the outermost call ends, so the next call on
   * the thread starts a new query.
   */
  private final ThreadLocal<MongoDBCollectorImpl.StackInfo> stackInfo = new ThreadLocal<>();
  private final IOCollector ioCollector;
  private final MongoDBContextAccessor contextAccessor;
  private final MongoDB3QueryBuilder queryBuilder;

  /**
   * Per-thread call state; stackDepth counts nested calls above the outermost one, which sits at
   * depth 0.
   */
  public static final class StackInfo {

    MongoDB3QueryInfo query;
    int stackDepth = 0;
    /**
     * Set after a non-null return value is processed, so only the first such value, usually the
     * innermost, goes through handleSingleQueryReturnValue.
     */
    boolean returned = false;
    /**
     * True when the query is already held elsewhere, so register only adds duration instead of
     * creating a new stub.
     */
    boolean registered = false;
    boolean async = false;
    long start;

    public StackInfo(MongoDB3QueryInfo query) {
      this.query = query;
      this.start = System.nanoTime();
    }

    /**
     * Used for a thread linked to an existing query: depth -1 makes the next onStartCall raise it
     * to 0 and restart the timer, and the matching onEndCall then only adds duration because
     * registered is true.
     */
    public StackInfo(int initialDepth, MongoDB3QueryInfo query) {
      this.stackDepth = initialDepth;
      this.async = true;
      this.registered = true;
      this.start = System.nanoTime();
      this.query = query;
    }

    /**
     * Starts a fresh query while keeping timing, depth and the async flag; returned and registered
     * go back to false.
     */
    public StackInfo(MongoDBCollectorImpl.StackInfo original, MongoDB3QueryInfo query) {
      this.async = original.async;
      this.start = original.start;
      this.stackDepth = original.stackDepth;
      this.query = query;
    }
  }

  public MongoDBCollectorImpl(IOCollector ioCollector) {
    this.ioCollector = ioCollector;
    this.contextAccessor = new MongoDBContextAccessor();
    this.queryBuilder = new MongoDB3QueryBuilder();
  }

  /**
   * Returns null when the thread has no state or the lookup fails.
   */
  public Object getCurrentQuery() {
    try {
      MongoDBCollectorImpl.StackInfo si = this.stackInfo.get();
      return si != null?si.query:null;
    } catch (Exception e) {
      log.error("MongoDBCollectorImpl.getCurrentQuery() failed", e);
      return null;
    }
  }

  /**
   * Values that are not MongoDB3QueryInfo are ignored and leave the thread state unchanged.
   */
  public void linkThreadToQuery(Object query) {
    try {
      if (query instanceof MongoDB3QueryInfo) {
        this.stackInfo.set(new MongoDBCollectorImpl.StackInfo(-1, (MongoDB3QueryInfo) query));
      }
    } catch (Exception e) {
      log.error("MongoDBCollectorImpl.linkThreadToQuery() failed", e);
    }

  }

  public void onStartCall(Object source) {
    onStartCall(source, null);
  }

  /**
   * The first call on a thread creates state at depth 0; a nested call only raises the depth, so
   * all nested calls share one query.
   */
  public void onStartCall(Object source, Object options) {
    try {
      log.trace("MongoDBCollectorImpl.startCall({}, {})", source, options);
      MongoDBCollectorImpl.StackInfo si = this.stackInfo.get();
      if (si != null) {
        ++si.stackDepth;
        // Depth can only reach 0 here when it started at -1 from linkThreadToQuery.
        if (si.stackDepth == 0) {
          si.start = System.nanoTime();
        }
      } else {
        si = new MongoDBCollectorImpl.StackInfo(new MongoDB3QueryInfo(this.queryBuilder));
        this.stackInfo.set(si);
      }

      if (source instanceof MongoCollection) {
        si.query.collectionName = ((MongoCollection) source).getNamespace().getCollectionName();
      }

      if (options instanceof BulkWriteOptions) {
        si.query.setOptions((BulkWriteOptions) options);
      }
    } catch (Exception e) {
      log.error("MongoDBCollectorImpl.onStartCall() failed", e);
    }

  }

  /**
   * Null return values are skipped entirely and leave returned false.
   */
  public void onReturn(Object retval) {
    try {
      log.trace("MongoDBCollectorImpl.onReturn({})", retval);
      MongoDBCollectorImpl.StackInfo si = this.stackInfo.get();
      if (si != null) {
        if (retval == null) {
          return;
        }

        if (!si.returned) {
          this.handleSingleQueryReturnValue(retval, si);
        }

        if (retval instanceof BulkWriteResult) {
          BulkWriteResult res = (BulkWriteResult) retval;
          if (res.wasAcknowledged()) {
            // Counts deleted plus inserted plus modified rows when available, e.g. 2 deleted, 3
            // inserted, 4 modified gives 9; unacknowledged writes leave the count unchanged.
            int affectedRows = res.getDeletedCount() + res.getInsertedCount();
            if (res.isModifiedCountAvailable()) {
              affectedRows += res.getModifiedCount();
            }
            si.query.setResults(affectedRows);
          }
        }

        si.returned = true;
      }
    } catch (Exception e) {
      log.error("MongoDBCollectorImpl.onReturn() failed", e);
    }

  }

  /**
   * Derives result counts and cursor ids from the return value; one value can match several
   * branches.
   */
  private void handleSingleQueryReturnValue(Object retval, MongoDBCollectorImpl.StackInfo si) {
    if (retval instanceof XrQueryResult) {
      XrQueryResult<?> res = (XrQueryResult) retval;
      ServerCursor cursor = res.getCursor();
      if (cursor != null) {
        this.resolveOrUpdateCursor(si, cursor.getId());
      }

      // Adds to the running count, so several result batches for one query accumulate.
      si.query.addResults(res.getResults().size());
    }
    /*
      MongoCursor has documents pre-fetched and the rest will be fetched lazily if consumed.
     */
    if (retval instanceof MongoCursor) {
      ServerCursor cursor = ((MongoCursor) retval).getServerCursor();
      if (cursor != null) {
        this.resolveOrUpdateCursor(si, cursor.getId());
      }
    }

    // An int32 "nModified" takes precedence over "n"; resultCount stays null only when "nModified"
    // is not int32 and "n" is absent, which is the only case that reaches the cursor section.
    if (retval instanceof BsonDocument) {
      BsonDocument document = ((BsonDocument) retval);
      Object resultCount;
      resultCount = document.get("nModified");
      if (resultCount instanceof BsonInt32) {
        si.query.setResults(((BsonInt32)resultCount).intValue());
      }else {
        resultCount = document.get("n");
        if (resultCount instanceof BsonInt32) {
          si.query.setResults(((BsonInt32)resultCount).intValue());
        }
      }

      if (resultCount == null && document.get("cursor") != null && document.get("cursor") instanceof BsonDocument) {
        BsonDocument cursor = (BsonDocument) document.get("cursor");
        // A first batch replaces the count with its size, while a next batch adds to it and also
        // records a getMore entry.
        if (cursor.get("firstBatch") != null) {
          XrBsonArrayWrapper arrayWrapper = (XrBsonArrayWrapper) cursor.get("firstBatch");
          List result = arrayWrapper.getWrappedArray();
          resultCount = result.size();
          BsonInt64 id = (BsonInt64) cursor.get("id");
          log.debug("Adding {} results to {} ({})", new Object[]{(int) resultCount, id.getValue(), cursor.get("ns")});
          this.resolveOrUpdateCursor(si, id.getValue());

          si.query.setResults(result.size());
        }
        else if (cursor.get("nextBatch") != null) {
          XrBsonArrayWrapper arrayWrapper = (XrBsonArrayWrapper) cursor.get("nextBatch");
          List result = arrayWrapper.getWrappedArray();
          resultCount = result.size();
          BsonInt64 id = (BsonInt64) cursor.get("id");
          log.debug("Adding {} results to {} ({})",new Object[]{(int) resultCount, id.getValue(), cursor.get("ns")});
          this.resolveOrUpdateCursor(si, id.getValue());
          si.query.addResults(result.size());
          si.query.addGetMoreRequest(new XrGetMore(id.getValue(), result.size()));
        }
      }

      log.info("Result Count: {}", resultCount);

    }
  }

  /**
   * At depth 0 or below the query is finalized and the thread state cleared; otherwise only one
   * nesting level is closed.
   */
  public void onEndCall() {
    try {
      log.trace("MongoDBCollectorImpl.onEndCall()");
      MongoDBCollectorImpl.StackInfo si = this.stackInfo.get();
      if (si != null) {
        if (si.stackDepth <= 0) {
          this.register(si);
          this.stackInfo.remove();
        } else {
          --si.stackDepth;
        }
      }
    } catch (Exception e) {
      log.error("MongoDBCollectorImpl.onEndCall() failed", e);
    }

  }

  public void onError(Exception e) {
    onError(e, null);
  }

  /**
   * Keeps the first exception for the query and only logs later ones; the method name is
   * overwritten on each call.
   */
  public void onError(Exception e, String methodName) {
    try {

      MongoDBCollectorImpl.StackInfo si = this.stackInfo.get();
      if (si == null || si.query == null) {
        log.warn("Exception occurred but no mongo request was found.");
        return;
      }

      log.trace("MongoDBCollectorImpl.onError({})", e);
      e.getStackTrace();

      si.query.setMethodName(methodName);

      if (si.query.exception == null) {
        si.query.exception = e;
      } else {
        log.warn("Multiple exceptions during one query.");
      }

    } catch (Exception ex) {
      log.error("MongoDBCollectorImpl.onError() failed", ex);
    }

  }

  /**
   * A getMore protocol links to the cursor's query and records the request, a getMore command
   * document only links, and any other protocol is attached to the current query.
   */
  public void onExecute(XrMongoDBProtocol protocol) {
    try {
      log.trace("MongoDBCollectorImpl.onExecute({})", protocol);
      MongoDBCollectorImpl.StackInfo si = this.stackInfo.get();
      if (si != null) {


        if (XrProtocolType.GET_MORE == protocol.__xr__type()) {
          XrGetMore more = (XrGetMore) protocol.__xr__requests().get(0);
          this.resolveOrUpdateCursor(si, more.cursorId);

          si.query.addGetMoreRequest(more);

        } else if (protocol.__xr__requests().get(0) != null && protocol.__xr__requests().get(0) instanceof BsonDocument && ((BsonDocument)protocol.__xr__requests().get(0)).get("getMore") != null) {
          BsonDocument request = (BsonDocument) protocol.__xr__requests().get(0);
          BsonInt64 id = (BsonInt64) request.get("getMore");
          this.resolveOrUpdateCursor(si, id.getValue());
        } else {
          // an async call that already has protocols starts a new query
          if (si.async && si.query.hasProtocols() && !si.query.isBulkWrite()) {
            // The replaced query is no longer referenced by this thread, so it is not registered
            // by the following onEndCall.
            si = this.resetStackInfo(si);
          }
          si.query.addProtocol(protocol);
        }
      } else {
        log.warn("onExecute without thread-local");
      }
    } catch (Exception e) {
      log.error("MongoDBCollectorImpl.onExecute() failed", e);
    }

  }

  /**
   * A zero cursor id or a missing collector does nothing.
   */
  private void resolveOrUpdateCursor(MongoDBCollectorImpl.StackInfo stackInfo, long cursorId) {
    MongoDBCursorQueryCollector collector = this.contextAccessor.getMongoDBCursorQueryCollector();
    if (collector != null && cursorId != 0L) {
      boolean found = false;
      // A query without protocols is a continuation, so the query stored earlier for this cursor
      // is adopted in its place.
      if (!stackInfo.query.hasProtocols()) {
        MongoDB3QueryInfo original = collector.getById(cursorId);
        if (original != null) {
          stackInfo.query = original;
          stackInfo.registered = true; // will be registered in the collector already
          found = true;
        }
      }

      // Otherwise the id is recorded on the current query, which is stored only if it has sent
      // protocols, so later getMore calls can find it.
      if (!found) {
        MongoDB3QueryInfo qi = stackInfo.query;
        qi.cursorId = cursorId;
        if (qi.hasProtocols()) {
          collector.add(qi);
        }
      }

    }
  }

  private MongoDBCollectorImpl.StackInfo resetStackInfo(MongoDBCollectorImpl.StackInfo original) {
    MongoDBCollectorImpl.StackInfo si = new MongoDBCollectorImpl.StackInfo(original, new MongoDB3QueryInfo(this.queryBuilder));
    this.stackInfo.set(si);
    return si;
  }

  /**
   * Duration runs from the start time to now; a query with neither protocols nor an exception is
   * dropped.
   */
  private void register(MongoDBCollectorImpl.StackInfo si) {
    long duration = System.nanoTime() - si.start;
    if (si.registered) {
      si.query.addDuration(duration);
    } else if (si.query.hasProtocols() || si.query.exception != null){
      this.ioCollector.add(new MongoDB3QueryStub(si.query, si.query.created, duration, this.ioCollector.stackProvider().getStackSnapshot(), si.query.exception));
    }
  }
}
