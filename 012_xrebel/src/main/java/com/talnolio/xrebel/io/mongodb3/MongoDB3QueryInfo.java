package com.talnolio.xrebel.io.mongodb3;

import com.mongodb.MongoNamespace;
import com.mongodb.client.model.BulkWriteOptions;
import com.talnolio.xrebel.sdk.io.mongodb3.XrGetMore;
import com.talnolio.xrebel.sdk.io.mongodb3.XrMongoDBProtocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds information about a MongoDB query.
 *
 */
public class MongoDB3QueryInfo {

    // unmodifiable members
    final long created = System.currentTimeMillis();
    // volatile members representing the current state
    volatile long duration = 0;
    private final MongoDB3QueryBuilder builder;
    
    
    /**
     * The capacity is 1 because most queries carry a single protocol; later protocols become extra
     * statements.
     */
    private final List<XrMongoDBProtocol> protocols = new ArrayList<XrMongoDBProtocol>(1);
    
    volatile String collection;
    
    private final StringBuilder query = new StringBuilder();
    private volatile String finalQuery;

    /** Replaced by either the collection or "bulk" prefix when the first protocol is added. */
    private volatile String queryPrefix = "db.";
    
    private volatile BulkWriteOptions bulkWriteOptions;
    
    /** Number of roundtrips to DB. */
    volatile int roundtrips = 1;
    /** Number of processed rows. */
    volatile int numRows = 0;
    /** Batch size if > 0. */
    volatile Integer batchSize;
    /** Cursor id if > 0. */
    volatile Long cursorId;
    
    
    
    public MongoDB3QueryInfo(MongoDB3QueryBuilder builder) {
        this.builder = builder;
    }
    
    public void setOptions(Object options) {
        if (options instanceof BulkWriteOptions)
            bulkWriteOptions = (BulkWriteOptions)options;
    }
    
    /**
     * The first protocol fixes the collection and prefix, so setOptions must run before it for a
     * bulk header to appear.
     */
    synchronized void addProtocol(XrMongoDBProtocol p) {
        if (protocols.isEmpty()) {
            MongoNamespace namespace = (MongoNamespace) p.__xr__namespace();
            collection = namespace != null ? namespace.getCollectionName() : null;
            // check if this is a bulk operation
            if (bulkWriteOptions != null) {
                // Example: ordered options on collection "users" give "var bulk =
                // db.users.initializeOrderedBulkOp();" followed by a newline.
                query.append("var bulk = db.")
                    .append(collection)
                    .append(bulkWriteOptions.isOrdered() ? ".initializeOrderedBulkOp();\n" : ".initializeUnorderedBulkOp();\n");
                queryPrefix = "bulk";
            } else
                queryPrefix = "db." + collection;
        } else
            query.append(";\n");
        protocols.add(p);
        // Builder output is appended while holding this lock, so concurrent adds cannot
        // interleave.
        builder.appendProtocol(query, p, queryPrefix);
    }
    
    
    synchronized void addGetMoreRequest(XrGetMore more) {
        addRoundtrip();
        // A get-more counts as an extra roundtrip, and its numberToReturn replaces any earlier
        // batch size.
        batchSize = more.numberToReturn;
    }
    
    synchronized void addRoundtrip() {
        ++roundtrips;
    }
    
    synchronized void addDuration(long duration) {
        this.duration += duration;
    }
    
    synchronized void addResults(int numRows) {
        this.numRows += numRows;
    }
    
    synchronized void setResults(int numRows) {
        this.numRows = numRows;
    }
    
    /**
     * Returns the current query string and adds " ..." to it.
     * Meant to be used for atomic add if there are multiple threads.
     */
    synchronized String previewQuery() {
        // The " ..." marks the text as unfinished, because more protocols may still be added after
        // this preview.
        return query.toString() + " ...";
    }
    
    /**
     * Returns the final query string based on the current builder content
     **/
    synchronized String finalizeQuery() {
        // Finalizing happens only once, so repeated calls never append ";" or the execute line
        // twice.
        if (finalQuery == null) {
            query.append(";");
            if (bulkWriteOptions != null)
                query.append("\nbulk.execute();");
            // After this, later addProtocol calls still grow the builder, but the cached final
            // string does not change.
            finalQuery = query.toString();
        }
        return finalQuery;
    }
    
    /**
     * Returns a short version of query string.
     * Should only be called after the query string has been built already.
     */
    synchronized String shortQuery() {
        // For bulk writes the short form is only the initializer line, without the individual
        // operations.
        if (bulkWriteOptions != null)
            return "db." + collection
                    + (bulkWriteOptions.isOrdered() ? ".initializeOrderedBulkOp()" : ".initializeUnorderedBulkOp()");
        return finalizeQuery();
    }
    
    /**
     * Returns whether or not the builder already contains one or more protocols.
     * Thread-safe.
     */
    synchronized boolean hasProtocols() {
        return !protocols.isEmpty();
    }

    public synchronized boolean isBulkWrite() {
        return bulkWriteOptions != null;
    }
}
