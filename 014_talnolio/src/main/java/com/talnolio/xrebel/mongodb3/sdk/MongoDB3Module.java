/*
 * At boot time, associates handler objects with MongoDB driver class names for collections,
 * databases, iterables, connections and protocols. Most classes are listed twice, once under the
 * older package and once under the newer "client.internal" or "internal.connection" package. The
 * asynchronous client classes are registered only when the configuration enables async tracking.
 * The module itself is handed to the dependent stub that is added first, and its injected IO
 * manager stays reachable through a public field.
 */
package com.talnolio.xrebel.mongodb3.sdk;

import com.talnolio.xrebel.AsyncMongoCollectionCBP;
import com.talnolio.xrebel.AsyncMongoDatabaseCBP;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.CommandProtocolHook;
import com.talnolio.xrebel.CommandProtocolImplHook;
import com.talnolio.xrebel.CursorQueryLinkCBP;
import com.talnolio.xrebel.DefaultServerConnectionHook;
import com.talnolio.xrebel.ExecuteMethodProcessor;
import com.talnolio.xrebel.MongoGetMoreProtocol;
import com.talnolio.xrebel.MongoKillCursorProtocol;
import com.talnolio.xrebel.MongoCollectionCBP;
import com.talnolio.xrebel.MongoCursorCBP;
import com.talnolio.xrebel.MongoDatabaseCBP;
import com.talnolio.xrebel.MongoDbProtocolInterfaceCBP;
import com.talnolio.xrebel.MongoRequestsInterfaceCBP;
import com.talnolio.xrebel.MongoGenericWriteProtocol;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.io.IOManager;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.mongodb3.MongoDB3DependentStub;
import com.talnolio.xrebel.sdk.io.IOCollector;

@Singleton
public class MongoDB3Module implements CoreModule {
  /**
   * Assigned from an IOManager, so IOManager must be a kind of IOCollector; the field is public,
   * so code holding the module can reach it.
   */
  public final IOCollector ioCollector;
  private final boolean asyncEnabled;

  @Inject
  public MongoDB3Module(final IOManager ioCollector, RebelConfiguration configuration) {
    this.ioCollector = ioCollector;
    // The async flag is read once here, so changing the configuration later does not change which
    // classes initialize registers.
    this.asyncEnabled = configuration.mongodbAsyncEnabled;
  }

  @Override
  public void initialize(final BoottimeServices services) {
    // The stub is built with a reference to this module, which gives it the public collector field
    // set in the constructor.
    services.addDependentModule(new MongoDB3DependentStub(this));
    services.addCBP("com.mongodb.MongoCollectionImpl", new MongoCollectionCBP());
    services.addCBP("com.mongodb.MongoDatabaseImpl", new MongoDatabaseCBP());
    services.addCBP("com.mongodb.client.internal.MongoCollectionImpl", new MongoCollectionCBP());
    services.addCBP("com.mongodb.client.internal.MongoDatabaseImpl", new MongoDatabaseCBP());
    // One MongoCursorCBP instance is shared by every iterable class in this list, covering both
    // the com.mongodb package and the client.internal package.
    services.addCBP(new String[] {
        "com.mongodb.AggregateIterableImpl",
        "com.mongodb.DistinctIterableImpl",
        "com.mongodb.FindIterableImpl",
        "com.mongodb.FindIterableImpl$FindOperationIterable",
        "com.mongodb.ListCollectionsIterableImpl",
        "com.mongodb.ListDatabasesIterableImpl",
        "com.mongodb.ListIndexesIterableImpl",
        "com.mongodb.MappingIterable",
        "com.mongodb.MapReduceIterableImpl",
        "com.mongodb.OperationIterable",
        "com.mongodb.client.internal.AggregateIterableImpl",
        "com.mongodb.client.internal.DistinctIterableImpl",
        "com.mongodb.client.internal.FindIterableImpl",
        "com.mongodb.client.internal.ListCollectionsIterableImpl",
        "com.mongodb.client.internal.ListDatabasesIterableImpl",
        "com.mongodb.client.internal.ListIndexesIterableImpl",
        "com.mongodb.client.internal.MappingIterable",
        "com.mongodb.client.internal.MapReduceIterableImpl" },
        new MongoCursorCBP());
    // When async is disabled, neither the async client classes nor the DefaultServer protocol
    // executor classes below get a handler.
    if (asyncEnabled) {
      services.addCBP("com.mongodb.async.client.MongoCollectionImpl", new AsyncMongoCollectionCBP());
      services.addCBP("com.mongodb.async.client.MongoDatabaseImpl", new AsyncMongoDatabaseCBP());
      services.addCBP(new String[] {
          "com.mongodb.async.client.AggregateIterableImpl",
          "com.mongodb.async.client.AwaitingWriteOperationIterable",
          "com.mongodb.async.client.DistinctIterableImpl",
          "com.mongodb.async.client.FindIterableImpl",
          "com.mongodb.async.client.ListCollectionsIterableImpl",
          "com.mongodb.async.client.ListDatabasesIterableImpl",
          "com.mongodb.async.client.ListIndexesIterableImpl",
          "com.mongodb.async.client.MappingIterable",
          "com.mongodb.async.client.MapReduceIterableImpl",
          "com.mongodb.async.client.OperationIterable"}, new MongoCursorCBP());
      // A single CursorQueryLinkCBP instance serves all four anonymous executor classes, in both
      // the older connection package and the internal.connection package.
      CursorQueryLinkCBP cursorQueryLink = new CursorQueryLinkCBP();
      services.addCBP("com.mongodb.connection.DefaultServer$DefaultServerProtocolExecutor$1", cursorQueryLink);
      services.addCBP("com.mongodb.connection.DefaultServer$DefaultServerProtocolExecutor$2", cursorQueryLink);
      services.addCBP("com.mongodb.internal.connection.DefaultServer$DefaultServerProtocolExecutor$1", cursorQueryLink);
      services.addCBP("com.mongodb.internal.connection.DefaultServer$DefaultServerProtocolExecutor$2", cursorQueryLink);
    }
    // The connection hook is registered whether or not async is enabled, but it is given the flag.
    services.addCBP("com.mongodb.connection.DefaultServerConnection", new DefaultServerConnectionHook(asyncEnabled));
    services.addCBP("com.mongodb.connection.QueryProtocol", new MongoDbProtocolInterfaceCBP());
    // Each request-based protocol handler gets its protocol type plus two field names. The command
    // variants pass null for the second name, and the internal.connection variants below pass null
    // for the first.
    services.addCBP("com.mongodb.connection.InsertProtocol", new MongoRequestsInterfaceCBP(XrProtocolType.INSERT,
        "insertRequestList", "insertRequest"));
    services.addCBP("com.mongodb.connection.InsertCommandProtocol", new MongoRequestsInterfaceCBP(XrProtocolType.INSERT,
        "insertRequests", null));
    services.addCBP("com.mongodb.connection.DeleteProtocol", new MongoRequestsInterfaceCBP(XrProtocolType.DELETE, "deletes",
        "deleteRequest"));
    services.addCBP("com.mongodb.connection.DeleteCommandProtocol", new MongoRequestsInterfaceCBP(XrProtocolType.DELETE,
        "deleteRequests", null));
    services.addCBP("com.mongodb.connection.UpdateProtocol", new MongoRequestsInterfaceCBP(XrProtocolType.UPDATE, "updates",
        "updateRequest"));
    services.addCBP("com.mongodb.connection.UpdateCommandProtocol", new MongoRequestsInterfaceCBP(XrProtocolType.UPDATE,
        "updates", null));
    services.addCBP("com.mongodb.connection.GenericWriteProtocol", new MongoGenericWriteProtocol());
    // CommandProtocol and CommandProtocolImpl get separate hook types, and CommandProtocolImpl is
    // registered again below under internal.connection with its own new CommandProtocolImplHook.
    services.addCBP("com.mongodb.connection.CommandProtocol", new CommandProtocolHook());
    services.addCBP("com.mongodb.connection.CommandProtocolImpl", new CommandProtocolImplHook());
    services.addCBP("com.mongodb.operation.MixedBulkWriteOperation", new ExecuteMethodProcessor());
    services.addCBP("com.mongodb.connection.GetMoreProtocol", new MongoGetMoreProtocol());
    services.addCBP("com.mongodb.connection.KillCursorProtocol", new MongoKillCursorProtocol());
    // From here on the same handlers are registered again for the internal.connection class names,
    // reusing the protocol types and the single-request field names of the older classes.
    services.addCBP("com.mongodb.internal.connection.CommandProtocolImpl", new CommandProtocolImplHook());
    services.addCBP("com.mongodb.internal.connection.DeleteProtocol", new MongoRequestsInterfaceCBP(XrProtocolType.DELETE,
        null, "deleteRequest"));
    services.addCBP("com.mongodb.internal.connection.InsertProtocol", new MongoRequestsInterfaceCBP(XrProtocolType.INSERT,
        null, "insertRequest"));
    services.addCBP("com.mongodb.internal.connection.QueryProtocol", new MongoDbProtocolInterfaceCBP());
    services.addCBP("com.mongodb.internal.connection.UpdateProtocol", new MongoRequestsInterfaceCBP(XrProtocolType.UPDATE,
        null, "updateRequest"));
    services.addCBP("com.mongodb.internal.connection.GetMoreProtocol", new MongoGetMoreProtocol());
    services.addCBP("com.mongodb.internal.connection.DefaultServerConnection", new DefaultServerConnectionHook(asyncEnabled));
    services.addCBP("com.mongodb.internal.connection.KillCursorProtocol", new MongoKillCursorProtocol());
  }
}
