package com.talnolio.xrebel.io.mongodb3;

import com.mongodb.ServerCursor;
import com.mongodb.bulk.BulkWriteResult;
import com.mongodb.client.MongoCursor;
import com.mongodb.connection.QueryResult;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.io.mongodb3.MongoDBProtocolListener;
import com.talnolio.xrebel.sdk.io.mongodb3.XrGetMore;
import com.talnolio.xrebel.sdk.io.mongodb3.XrMongoDBProtocol;
import com.talnolio.xrebel.sdk.io.mongodb3.XrProtocolType;

public class MongoDBProtocolListenerImpl implements MongoDBProtocolListener {
    
    private static final Logger log = LoggerFactory.getLogger("MongoDB");

    /**
     * Per-thread nesting state for API calls, together with the query info that those calls build.
     */
    public static final class StackInfo {
        MongoDB3QueryInfo query;
        /** Nesting depth of API calls. */
        int stackDepth = 0;
        /** True if a response has been received. */
        boolean returned = false;
        /** True if the current query at the top of the query stack is registered. */
        boolean registered = false;
        boolean async = false;
        long start;
        public StackInfo(MongoDB3QueryInfo query) {
            this.query = query;
            start = System.nanoTime();
        }
        /** To be called from {@link MongoDBProtocolListenerImpl#onStartAPICall(Object)} with the async query info. */
        public StackInfo(int initialDepth, MongoDB3QueryInfo query) {
            // A depth of -1 lets the first nested onStartAPICall raise the depth to 0, which
            // restarts the timer; the query is marked registered so its time is added to the
            // existing query.
            stackDepth = initialDepth;
            async = true;
            registered = true;
            start = System.nanoTime();
            this.query = query;
        }
        /** To be called from {@link MongoDBProtocolListenerImpl#resetStackInfo(StackInfo)}. */
        public StackInfo(StackInfo original, MongoDB3QueryInfo query) {
            async = original.async;
            start = original.start;
            stackDepth = original.stackDepth;
            this.query = query;
        }
    }
    
    /**
     * Each thread tracks at most one outermost API call at a time; the entry is removed when that
     * call ends.
     */
    private final ThreadLocal<StackInfo> stackInfo = new ThreadLocal<StackInfo>();
    private final IOCollector ioCollector;
    private final MongoDBContextAccessor contextAccessor;
    private final MongoDB3QueryBuilder queryBuilder;

    public MongoDBProtocolListenerImpl(IOCollector ioCollector) {
        this.ioCollector = ioCollector;
        this.contextAccessor = new MongoDBContextAccessor();
        this.queryBuilder = new MongoDB3QueryBuilder();
    }
    
    public Object getContext() {
        StackInfo si = stackInfo.get();
        return si != null ? si.query : null;
    }

    public void onStartAPICall(Object options) {
        // An async continuation passes its query info as the options argument, and this replaces
        // any current thread state.
        if (options instanceof MongoDB3QueryInfo) { // async request
            MongoDB3QueryInfo qi = (MongoDB3QueryInfo) options;
            // create async thread-local with the given query info
            stackInfo.set(new StackInfo(-1, qi));
        } else {
            StackInfo si = stackInfo.get();
            if (si != null) {
                si.stackDepth += 1;
                // The depth reaches 0 only in the async case, starting from -1.
                if (si.stackDepth == 0) {
                    // this is a second usage of a query info at the top of the stack;
                    // the first usage happened for onExecute(s)
                    // start measuring time again for just this nested call
                    si.start = System.nanoTime();
                }
            } else {
                // create thread-local
                si = new StackInfo(new MongoDB3QueryInfo(queryBuilder));
                stackInfo.set(si);
            }
            // update the current builder (eg for findOneAndDelete options)
            si.query.setOptions(options);
        }
    }

    public void onNormalReturn(Object retval) {
        StackInfo si = stackInfo.get();
        if (si != null && retval != null) {
            // Cursor results are handled only for the first return in a call stack, so nested
            // returns do not register the same cursor twice.
            if (!si.returned) {
                if (retval instanceof QueryResult) {
                    QueryResult<?> res = (QueryResult<?>) retval;
                    ServerCursor cursor = res.getCursor();
                    if (cursor != null) {
                        // resolve or update cursor with query id
                        resolveOrUpdateCursor(si, cursor.getId());
                    }
                    si.query.addResults(res.getResults().size());
                }
                if (retval instanceof MongoCursor) {
                    ServerCursor cursor = ((MongoCursor<?>) retval).getServerCursor();
                    if (cursor != null) {
                        // resolve or update cursor with query id
                        resolveOrUpdateCursor(si, cursor.getId());
                    }
                }
            }
            // handle write operations
            if (retval instanceof BulkWriteResult) {
                BulkWriteResult res = (BulkWriteResult) retval;
                if (res.wasAcknowledged()) {
                    // The modified count is added only when the server reports it; otherwise only
                    // deletes and inserts are counted.
                    int affectedRows = res.getDeletedCount() + res.getInsertedCount();
                    if (res.isModifiedCountAvailable())
                        affectedRows += res.getModifiedCount();
                    si.query.setResults(affectedRows);
                }
            }
            si.returned = true;
        }
    }
    
    /**
     * Resolves a nested query info for the given stack info and cursor if possible,
     * or update already existing cursor info with new query info.
     */
    private void resolveOrUpdateCursor(StackInfo stackInfo, long cursorId) {
        // get query info and resolve or update cursor id
        MongoDBCursorQueryCollector collector = contextAccessor.getMongoDBCursorQueryCollector();
        // A cursor id of 0 means there is no open server cursor, so there is nothing to link.
        if (collector != null && cursorId != 0) {
            boolean found = false;
            // Attaching is only possible while this query is still empty, as with a cursor
            // iteration that sends no new find.
            if (! stackInfo.query.hasProtocols()) {
                // try to attach query to previously registered query/cursor
                MongoDB3QueryInfo original = collector.getById(cursorId);
                if (original != null) {
                    // The call is merged into the original query, and register will add the time
                    // to it instead of creating a new stub.
                    stackInfo.query = original;
                    stackInfo.registered = true;
                    found = true;
                }
            }
            if (! found) {
                MongoDB3QueryInfo qi = stackInfo.query;
                qi.cursorId = cursorId;
                // register the cursor if it has not been registered
                if (qi.hasProtocols())
                    collector.add(qi);
            }
        }
    }

    public void onEndAPICall() {
        StackInfo si = stackInfo.get();
        if (si != null) {
            // Only the outermost call, at depth 0 or below, registers and clears the thread state.
            if (si.stackDepth <= 0) { // 0 = currentDepth - 1
                register(si);
                stackInfo.remove();
            } else {
                si.stackDepth -= 1;
            }
        }
    }

    public void onExecute(XrMongoDBProtocol p) {
        StackInfo si = stackInfo.get();
        if (si != null) {
            if (XrProtocolType.GET_MORE == p.__xr__type()) {
                // GET_MORE carries a single XrGetMore request, and it extends the cursor's query
                // instead of adding a protocol.
                XrGetMore more = (XrGetMore) p.__xr__requests().get(0);
                // resolve or update cursor with query id
                resolveOrUpdateCursor(si, more.cursorId);
                si.query.addGetMoreRequest(more);
            } else {
                // Each non-bulk async operation gets its own query info; bulk writes keep
                // collecting into one query.
                if (si.async && si.query.hasProtocols() && ! si.query.isBulkWrite())
                    // re-set the stack if this is a subsequent call in an async case
                    si = resetStackInfo(si);
                si.query.addProtocol(p);
            }
        } else
            log.warn("onExecute without thread-local");
    }

    private StackInfo resetStackInfo(StackInfo original) {
        // The depth, async flag and start time are kept, but the new query is not marked
        // registered, so it is reported as a new stub.
        StackInfo si = new StackInfo(original, new MongoDB3QueryInfo(queryBuilder));
        stackInfo.set(si);
        return si;
    }

    /**
     * Registers the stack info.
     */
    private void register(StackInfo si) {
        // The duration is measured from the outermost start, or from the restart in the async
        // nested case.
        long duration = System.nanoTime() - si.start;
        if (si.registered)
            si.query.addDuration(duration);
        else if (si.query.hasProtocols() && CurrentSinks.getPrimaryContext() != null)
            // add new query only if there is an open request,
            // otherwise it could be a query to check the DB connection in the pool
            ioCollector.add(new MongoDB3QueryStub(si.query, si.query.created, duration, ioCollector.stackProvider().getStackTrace()));
    }

}
