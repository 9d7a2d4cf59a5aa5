/*
 * Adapts a captured XrMongoDBProtocol to the XrMongoDBMessage view, keeping the creation times
 * given by the caller. Whatever the protocol type, it reports an insert opcode, no query and a
 * zero result count. Documents come back only for INSERT protocols.
 */
package com.talnolio.xrebel.io.mongodb3;

import com.mongodb.MongoNamespace;
import com.mongodb.bulk.InsertRequest;
import com.talnolio.xrebel.sdk.io.mongodb.XrMongoDBMessage;
import com.talnolio.xrebel.sdk.io.mongodb.XrOpCode;
import com.talnolio.xrebel.sdk.io.mongodb3.XrMongoDBProtocol;
import com.talnolio.xrebel.sdk.io.mongodb3.XrProtocolType;

import java.util.ArrayList;
import java.util.List;

import org.bson.BsonDocument;

public class MongoDB3Protocol implements XrMongoDBMessage {

    private final XrMongoDBProtocol protocol;
    private final long createdMs;
    private final long createdNs;

    public MongoDB3Protocol(XrMongoDBProtocol protocol, long createdMs, long createdNs) {
        this.protocol = protocol;
        this.createdMs = createdMs;
        this.createdNs = createdNs;
    }

    public long __xr__created() {
        return createdMs;
    }

    public long __xr__created_ns() {
        return createdNs;
    }

    public XrOpCode __xr__opCode() {
        // Fixed to OP_INSERT even when the wrapped protocol is a query, delete, update or command.
        return XrOpCode.OP_INSERT;
    }

    public String __xr__collectionName() {
        // The namespace is cast to MongoNamespace, so a namespace of another type fails here with
        // a ClassCastException.
        return ((MongoNamespace) protocol.__xr__namespace()).getCollectionName();
    }

    public Object __xr__query() {
        return null;
    }

    public Object __xr__objects() {
        if (XrProtocolType.INSERT == protocol.__xr__type()) {
            // The list is sized to the request count, and each request is cast to InsertRequest so
            // that only its document is kept.
            List<BsonDocument> ds = new ArrayList<BsonDocument>(protocol.__xr__requests().size());
            for (Object request : protocol.__xr__requests())
                ds.add(((InsertRequest) request).getDocument());
            return ds;
        }
        // Any type other than INSERT yields null rather than an empty list.
        return null;
    }

    public void __xr__done() {
    }

    public int __xr__resultCount() {
        return 0;
    }

}
