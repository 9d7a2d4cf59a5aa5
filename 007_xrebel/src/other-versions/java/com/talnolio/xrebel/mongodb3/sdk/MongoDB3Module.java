/*
 * Sets up MongoDB driver instrumentation at boot: the injected IO manager and the async flag from
 * configuration are captured at construction, then initialize registers a dependent module that
 * receives this instance and attaches CBP processors to driver class names. Sync client classes
 * and the shared connection and protocol classes are always registered, while the async client
 * classes are added only when mongodbAsyncEnabled is set. The same flag is also handed to
 * DefaultServerConnectionCBP, so the connection-level processor sees it too.
 */
package com.talnolio.xrebel.mongodb3.sdk;

import com.talnolio.xrebel.AsyncMongoCollectionImplCBP;
import com.talnolio.xrebel.AsyncMongoDatabaseImplCBP;
import com.talnolio.xrebel.CommandProtocolCBP;
import com.talnolio.xrebel.DefaultServerConnectionCBP;
import com.talnolio.xrebel.DefaultServerProtocolExecutorCBP;
import com.talnolio.xrebel.GenericWriteProtocolCBP;
import com.talnolio.xrebel.GetMoreProtocolCBP;
import com.talnolio.xrebel.IterableImplCBP;
import com.talnolio.xrebel.KillCursorProtocolCBP;
import com.talnolio.xrebel.MongoCollectionImplCBP;
import com.talnolio.xrebel.MongoDatabaseImplCBP;
import com.talnolio.xrebel.QueryProtocolCBP;
import com.talnolio.xrebel.WriteProtocolCBP;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.io.IOManager;
import com.talnolio.xrebel.mongodb3.MongoDB3DependentModule;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.modules.CoreModule;

@Singleton
public class MongoDB3Module implements CoreModule {

  /**
   * Public, while the async flag is private, so it is the only state of this module readable
   * through the instance given to the dependent module.
   */
  public final IOCollector ioCollector;

  private final boolean asyncEnabled;

  @Inject
  public MongoDB3Module(IOManager ioCollector, RebelConfiguration conf) {
    this.ioCollector = ioCollector;
    // Read once here; changing the configuration after injection does not affect which classes
    // initialize registers.
    this.asyncEnabled = conf.mongodbAsyncEnabled;
  }

  @Override
  public void initialize(BoottimeServices boottimeServices) {

    boottimeServices.addDependentModule(new MongoDB3DependentModule(this));

    //Sync driver injectors
    boottimeServices.addCBP("com.mongodb.MongoCollectionImpl", new MongoCollectionImplCBP());
    boottimeServices.addCBP("com.mongodb.MongoDatabaseImpl", new MongoDatabaseImplCBP());
    // A single IterableImplCBP instance serves all these iterable classes; nested classes are
    // named in binary form with a $ separator.
    boottimeServices.addCBP(new String[]{
            "com.mongodb.AggregateIterableImpl",
            "com.mongodb.DistinctIterableImpl",
            "com.mongodb.FindIterableImpl",
            "com.mongodb.FindIterableImpl$FindOperationIterable",
            "com.mongodb.ListCollectionsIterableImpl",
            "com.mongodb.ListDatabasesIterableImpl",
            "com.mongodb.ListIndexesIterableImpl",
            "com.mongodb.MappingIterable",
            "com.mongodb.MapReduceIterableImpl",
            "com.mongodb.OperationIterable"
    }, new IterableImplCBP());

    // When disabled, none of the async client classes or the anonymous protocol executor class
    // receive a processor.
    if (asyncEnabled) {
      // Async injectors
      boottimeServices.addCBP("com.mongodb.async.client.MongoCollectionImpl", new AsyncMongoCollectionImplCBP());
      boottimeServices.addCBP("com.mongodb.async.client.MongoDatabaseImpl", new AsyncMongoDatabaseImplCBP());
      boottimeServices.addCBP(new String[]{
              "com.mongodb.async.client.AggregateIterableImpl",
              "com.mongodb.async.client.AwaitingWriteOperationIterable",
              "com.mongodb.async.client.DistinctIterableImpl",
              "com.mongodb.async.client.FindIterableImpl",
              "com.mongodb.async.client.ListCollectionsIterableImpl",
              "com.mongodb.async.client.ListDatabasesIterableImpl",
              "com.mongodb.async.client.ListIndexesIterableImpl",
              "com.mongodb.async.client.MappingIterable",
              "com.mongodb.async.client.MapReduceIterableImpl",
              "com.mongodb.async.client.OperationIterable"
      }, new IterableImplCBP());
      // Targets the first anonymous class nested in DefaultServerProtocolExecutor, named by its
      // binary $1 form.
      boottimeServices.addCBP("com.mongodb.connection.DefaultServer$DefaultServerProtocolExecutor$1", new DefaultServerProtocolExecutorCBP());
    }

    // Shared injectors
    boottimeServices.addCBP("com.mongodb.connection.DefaultServerConnection", new DefaultServerConnectionCBP(asyncEnabled));
    boottimeServices.addCBP("com.mongodb.connection.QueryProtocol", new QueryProtocolCBP());
    // Each write protocol processor gets the operation type to report and the name of a field in
    // the target class; insert and delete classes use different field names in their plain and
    // Command variants, while both update classes use updates.
    boottimeServices.addCBP("com.mongodb.connection.InsertProtocol", new WriteProtocolCBP(XrProtocolType.INSERT, "insertRequestList"));
    boottimeServices.addCBP("com.mongodb.connection.InsertCommandProtocol", new WriteProtocolCBP(XrProtocolType.INSERT, "insertRequests"));
    boottimeServices.addCBP("com.mongodb.connection.DeleteProtocol", new WriteProtocolCBP(XrProtocolType.DELETE, "deletes"));
    boottimeServices.addCBP("com.mongodb.connection.DeleteCommandProtocol", new WriteProtocolCBP(XrProtocolType.DELETE, "deleteRequests"));
    boottimeServices.addCBP("com.mongodb.connection.UpdateProtocol", new WriteProtocolCBP(XrProtocolType.UPDATE, "updates"));
    boottimeServices.addCBP("com.mongodb.connection.UpdateCommandProtocol", new WriteProtocolCBP(XrProtocolType.UPDATE, "updates"));
    boottimeServices.addCBP("com.mongodb.connection.GenericWriteProtocol", new GenericWriteProtocolCBP());
    boottimeServices.addCBP("com.mongodb.connection.CommandProtocol", new CommandProtocolCBP());
    boottimeServices.addCBP("com.mongodb.connection.GetMoreProtocol", new GetMoreProtocolCBP());
    boottimeServices.addCBP("com.mongodb.connection.KillCursorProtocol", new KillCursorProtocolCBP());

  }

}
