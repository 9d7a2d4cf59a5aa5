package com.talnolio.xrebel.sdk.io.mongodb;

import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.BsonArrayWrapperHandler;
import com.talnolio.xrebel.BulkRequestHandler;
import com.talnolio.xrebel.BulkWriteResultHandler;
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
   * Weak keys let a class loader and its serializer be collected once the loader is no longer in
   * use. WeakHashMap is not synchronized.
   */
  private final WeakHashMap<ClassLoader, JSONSerializer> serializers = new WeakHashMap<ClassLoader, JSONSerializer>();

  /**
   * Registers a handler for each MongoDB driver class it tracks, keyed by class name. The lists
   * with both bulk and internal.bulk names cover drivers that place the same class in either
   * package.
   */
  @Override
  public void initialize(BoottimeServices services) {
    services.register("com.mongodb.DBApiLayer$MyCollection", new MongoWriteMessagePatcher());
    services.register("com.mongodb.OutMessage", new MongoQueryMessagePatcher());
    services.register("com.mongodb.DBTCPConnector", new DBTCPConnectorPatcher());
    services.register("com.mongodb.DBCollection", new DBCollectionCBP());

    services.register("com.mongodb.RequestMessage", new MongoMessageInstrumenter());
    services.register("com.mongodb.BaseWriteCommandMessage", new DBCollectionNameCBP());
    services.register("com.mongodb.InsertCommandMessage", new MongoInsertMessagePatcher());
    services.register("com.mongodb.UpdateCommandMessage", new MongoUpdateInstrumenter());
    services.register("com.mongodb.DeleteCommandMessage", new MongoDeleteMessagePatcher());
    services.register("com.mongodb.DBCollectionImpl", new MongoCollectionPatcher());
    services.register("com.mongodb.DBPort", new MongoRunCommandPatcher());
    services.register("com.mongodb.QueryResultIterator", new MongoCursorInstrumenter());
    services.register("com.mongodb.DBApiLayer$Result", new MongoCursorInstrumenter());

    services.register(new String[]{
        "com.mongodb.bulk.DeleteRequest",
        "com.mongodb.bulk.InsertRequest",
        "com.mongodb.bulk.UpdateRequest",
        "com.mongodb.internal.bulk.DeleteRequest",
        "com.mongodb.internal.bulk.InsertRequest",
        "com.mongodb.internal.bulk.UpdateRequest"
    }, new BulkRequestHandler());


    services.register(new String[]{
        "com.mongodb.operation.BsonArrayWrapper",
        "com.mongodb.internal.operation.BsonArrayWrapper"
    } , new BsonArrayWrapperHandler());


    services.register("com.mongodb.ServerCursor", new ServerCursorInterfaceCBP());
    // "com.mongodb.bulk.UpdateRequest" is also registered to BulkRequestHandler above, so it has
    // two registrations.
    services.register("com.mongodb.bulk.UpdateRequest", new UpdateValueMethodCBP());

    services.register("com.mongodb.connection.QueryResult", new QueryResultHandler());

    services.register("com.mongodb.internal.connection.QueryResult", new QueryResultHandler());

    services.register("com.mongodb.bulk.BulkWriteResult", new BulkWriteResultHandler());

    services.register(new MongoDBModuleStub(this));
  }

  public void addSerializer(ClassLoader cl, JSONSerializer serializer) {
    serializers.put(cl, serializer);
  }

  /**
   * With no serializer registered for the loader, a new MongoJsonSerializer is built on each call
   * and is not cached.
   */
  public JSONSerializer getSerializer(ClassLoader cl) {
    JSONSerializer serializer = serializers.get(cl);
    return serializer != null
      ? serializer
      : new MongoJsonSerializer(cl);
  }

}
