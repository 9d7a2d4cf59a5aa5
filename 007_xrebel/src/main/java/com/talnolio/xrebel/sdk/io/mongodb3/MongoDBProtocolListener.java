/*
 * Callbacks for a MongoDB API call's context, its start, normal return and end, and each protocol
 * execution.
 */
package com.talnolio.xrebel.sdk.io.mongodb3;

public interface MongoDBProtocolListener {

  Object getContext();

  void onStartAPICall(Object ctx);

  void onNormalReturn(Object ctx);

  void onEndAPICall();

  void onExecute(XrMongoDBProtocol protocol);

}
