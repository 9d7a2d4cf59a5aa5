/*
 * Callback interface for reporting a MongoDB call's start, protocol execution, result, errors and
 * end, and for linking a thread to a query.
 */
package com.talnolio.xrebel.mongodb3.sdk;

public interface MongoDbCollector {
    Object getCurrentQuery();

    void linkThreadToQuery(Object query);

    void onStartCall(Object query);

    void onStartCall(Object query, Object extra);

    void onReturn(Object result);

    void onEndCall();

    void onExecute(XrMongoDBProtocol protocol);

    void onError(Exception e);

    void onError(Exception e, String namespace);
}
