package com.talnolio.xrebel.io.mongodb3;

import com.talnolio.xrebel.sdk.collectors.Collector;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MongoDB cursor query collector which maintains a map of query cursor ids to query information.
 *
 */
public class MongoDBCursorQueryCollector implements Collector<MongoDB3QueryInfo> {
    
    /**
     * This is a plain HashMap with no locking, so access is expected from a single request
     * context.
     */
    private final Map<Long, MongoDB3QueryInfo> map = new HashMap<Long, MongoDB3QueryInfo>();
    
    public boolean add(MongoDB3QueryInfo elem) {
        // Only queries with a cursor id are tracked, and a repeated id replaces the earlier query.
        if (elem.cursorId != null) {
            map.put(elem.cursorId, elem);
            return true;
        } else
            return false;
    }

    public List<MongoDB3QueryInfo> getUnderlyingList() {
        // Queries are keyed by cursor id, so there is no list view.
        throw new UnsupportedOperationException();
    }

    
    /**
     * Returns all registered queries.
     */
    public Collection<MongoDB3QueryInfo> getAll() {
        return map.values();
    }
    
    /**
     * Returns the {@link MongoDB3QueryInfo} that is attached to cursorId.
     */
    public MongoDB3QueryInfo getById(long id) {
        return map.get(id);
    }
    
    public int count() {
        return map.size();
    }

}
