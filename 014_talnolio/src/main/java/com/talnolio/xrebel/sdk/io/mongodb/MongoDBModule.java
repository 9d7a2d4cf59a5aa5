/*
 * Registers a handler object with the boot-time services against each named MongoDB driver class,
 * or list of class names, then adds a dependent stub module that is given this module. It also
 * keeps JSON serializers per class loader. addSerializer stores one for a loader. getSerializer
 * returns the stored one, or builds a new MongoJsonSerializer for that loader without storing it.
 * IOQueryBuilder calls getSerializer for every argument it renders, so a loader with no stored
 * serializer gets a new instance each time. The serializer map is not synchronized.
 */
package com.talnolio.xrebel.sdk.io.mongodb;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.BsonArrayWrapperHandler;
import com.talnolio.xrebel.BulkRequestHandler;
import com.talnolio.xrebel.DBCollectionCBP;
import com.talnolio.xrebel.DBCollectionNameCBP;
import com.talnolio.xrebel.DBTCPConnectorPatcher;
import com.talnolio.xrebel.MongoCollectionPatcher;
import com.talnolio.xrebel.MongoCursorInstrumenter;
import com.talnolio.xrebel.MongoDBModuleStub;
import com.talnolio.xrebel.MongoDeleteMessagePatcher;
import com.talnolio.xrebel.MongoInsertMessagePatcher;
import com.talnolio.xrebel.MongoJsonSerializer;
import com.talnolio.xrebel.MongoMessageInstrumenter;
import com.talnolio.xrebel.MongoQueryMessagePatcher;
import com.talnolio.xrebel.MongoRunCommandPatcher;
import com.talnolio.xrebel.MongoUpdateInstrumenter;
import com.talnolio.xrebel.MongoWriteMessagePatcher;
import com.talnolio.xrebel.QueryResultHandler;
import com.talnolio.xrebel.ServerCursorInterfaceCBP;
import com.talnolio.xrebel.UpdateValueMethodCBP;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.modules.CoreModule;

import java.util.WeakHashMap;

/**
 * The module for enabling tracking of MongoDB operations.
 */
@Singleton
public class MongoDBModule implements CoreModule {
  
  /**
   * Weak keys let an entry disappear once its class loader is otherwise unreachable, so the map
   * does not keep application loaders alive.
   */
  private final WeakHashMap<ClassLoader, JSONSerializer> serializers = new WeakHashMap<ClassLoader, JSONSerializer>();

  @Override
  public void initialize(BoottimeServices services) {
    services.addCBP("com.mongodb.DBApiLayer$MyCollection", new MongoWriteMessagePatcher());
    services.addCBP("com.mongodb.OutMessage", new MongoQueryMessagePatcher());
    services.addCBP("com.mongodb.DBTCPConnector", new DBTCPConnectorPatcher());
    services.addCBP("com.mongodb.DBCollection", new DBCollectionCBP());

    services.addCBP("com.mongodb.RequestMessage", new MongoMessageInstrumenter());
    services.addCBP("com.mongodb.BaseWriteCommandMessage", new DBCollectionNameCBP());
    services.addCBP("com.mongodb.InsertCommandMessage", new MongoInsertMessagePatcher());
    services.addCBP("com.mongodb.UpdateCommandMessage", new MongoUpdateInstrumenter());
    services.addCBP("com.mongodb.DeleteCommandMessage", new MongoDeleteMessagePatcher());
    services.addCBP("com.mongodb.DBCollectionImpl", new MongoCollectionPatcher());
    services.addCBP("com.mongodb.DBPort", new MongoRunCommandPatcher());
    services.addCBP("com.mongodb.QueryResultIterator", new MongoCursorInstrumenter());
    services.addCBP("com.mongodb.DBApiLayer$Result", new MongoCursorInstrumenter());

    // The same handler is registered under both the bulk and internal.bulk package names, so
    // either class layout is covered.
    services.addCBP(new String[]{
        "com.mongodb.bulk.DeleteRequest",
        "com.mongodb.bulk.InsertRequest",
        "com.mongodb.bulk.UpdateRequest",
        "com.mongodb.internal.bulk.DeleteRequest",
        "com.mongodb.internal.bulk.InsertRequest",
        "com.mongodb.internal.bulk.UpdateRequest"
    }, new BulkRequestHandler());


    // The array wrapper is registered under both of its package paths with one shared handler.
    services.addCBP(new String[]{
        "com.mongodb.operation.BsonArrayWrapper",
        "com.mongodb.internal.operation.BsonArrayWrapper"
    } , new BsonArrayWrapperHandler());


    services.addCBP("com.mongodb.ServerCursor", new ServerCursorInterfaceCBP());
    // com.mongodb.bulk.UpdateRequest also appears in the list above, so it is registered with both
    // handlers.
    services.addCBP("com.mongodb.bulk.UpdateRequest", new UpdateValueMethodCBP());

    services.addCBP("com.mongodb.connection.QueryResult", new QueryResultHandler());

    // Same handler as above, for the internal package path of the query result class.
    services.addCBP("com.mongodb.internal.connection.QueryResult", new QueryResultHandler());

    services.addDependentModule(new MongoDBModuleStub(this));
  }

  public void addSerializer(ClassLoader cl, JSONSerializer serializer) {
    serializers.put(cl, serializer);
  }

  public JSONSerializer getSerializer(ClassLoader cl) {
    JSONSerializer serializer = serializers.get(cl);
    // For example, a loader never passed to addSerializer gets a fresh MongoJsonSerializer on
    // every call.
    return serializer != null
      ? serializer
      : new MongoJsonSerializer(cl);
  }

}
