/*
 * Registers processors for MongoDB 3 driver classes at boot and keeps a per-ClassLoader registry
 * of protocol listeners. Guice builds the single instance, storing the IO manager and the async
 * flag read from configuration, and the constructor publishes the instance in a static field. The
 * static getProtocolListener reads that field, so it works only after the module has been
 * constructed. initialize first adds a MongoDB3Dependency that holds this module. It then
 * registers the sync collection, database and iterable classes, the async driver classes only when
 * the flag is set, and finally the connection and protocol classes. Listeners are stored per
 * loader by addProtocolListener, and lookups for a loader with no entry fall back to one shared
 * no-op listener.
 */
package com.talnolio.xrebel.sdk.io.mongodb3;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.io.IOManager;
import com.talnolio.xrebel.io.mongodb3.NopMongoDBProtocolListener;
import com.talnolio.xrebel.io.mongodb3.MongoDB3Dependency;
import com.talnolio.xrebel.CommandProtocolProcessor;
import com.talnolio.xrebel.DefaultServerConnectionProcessor;
import com.talnolio.xrebel.GenericWriteProtocolProcessor;
import com.talnolio.xrebel.GetMoreProtocolProcessor;
import com.talnolio.xrebel.KillCursorProtocolProcessor;
import com.talnolio.xrebel.QueryProtocolProcessor;
import com.talnolio.xrebel.WriteProtocolProcessor;
import com.talnolio.xrebel.DefaultServerProtocolExecutorProcessor;
import com.talnolio.xrebel.AsyncMongoCollectionProcessor;
import com.talnolio.xrebel.AsyncMongoDatabaseProcessor;
import com.talnolio.xrebel.MongoCollectionProcessor;
import com.talnolio.xrebel.MongoDatabaseProcessor;
import com.talnolio.xrebel.IterableProcessor;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.Platform;

import java.util.WeakHashMap;

@Singleton
public class MongoDB3Module implements CoreModule {

  private static final Logger log = LoggerFactory.getLogger("MongoDB");

  /**
   * This shared fallback is returned for any loader with no registered listener, so
   * getProtocolListener never returns null.
   */
  private static final NopMongoDBProtocolListener NOP_LISTENER = new NopMongoDBProtocolListener();

  /**
   * The map holds its ClassLoader keys weakly, so an entry here does not by itself keep a loader
   * reachable.
   */
  private final WeakHashMap<ClassLoader, MongoDBProtocolListener> protocolListeners = new WeakHashMap<ClassLoader, MongoDBProtocolListener>();

  /**
   * Holds the injected IOManager; the assignment only compiles because an IOManager is an
   * IOCollector.
   */
  public final IOCollector ioCollector;

  private final boolean asyncEnabled;

  /**
   * The constructor sets this field, so it holds the most recently constructed module. It stays
   * null until the constructor has run at least once.
   */
  private static MongoDB3Module INSTANCE;

  @Inject
  public MongoDB3Module(IOManager ioCollector, RebelConfiguration configuration) {
    this.ioCollector = ioCollector;
    // The flag is copied once at construction, so initialize and DefaultServerConnectionProcessor
    // both see the value read here.
    this.asyncEnabled = configuration.mongoAsyncEnabled;
    INSTANCE = this;
  }

  @Override
  public void initialize(BoottimeServices services) {
    services.addDependentModule(new MongoDB3Dependency(this));

    services.addCBP("com.mongodb.MongoCollectionImpl", new MongoCollectionProcessor());
    services.addCBP("com.mongodb.MongoDatabaseImpl", new MongoDatabaseProcessor());

    // Through the array overload of addCBP, one IterableProcessor instance covers all ten sync
    // iterable classes, including the nested FindIterableImpl$FindOperationIterable.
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
        "com.mongodb.OperationIterable" },
        new IterableProcessor()
    );

    // The async driver classes are registered only when async is enabled, and they get their own
    // IterableProcessor instance. The same applies to the protocol executor's anonymous inner
    // class (DefaultServerProtocolExecutor$1).
    if (asyncEnabled) {
      services.addCBP("com.mongodb.async.client.MongoCollectionImpl", new AsyncMongoCollectionProcessor());
      services.addCBP("com.mongodb.async.client.MongoDatabaseImpl", new AsyncMongoDatabaseProcessor());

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
          "com.mongodb.async.client.OperationIterable" },
          new IterableProcessor()
      );

      services.addCBP("com.mongodb.connection.DefaultServer$DefaultServerProtocolExecutor$1", new DefaultServerProtocolExecutorProcessor());
    }

    // The connection processor is told whether async is enabled. It is registered whether or not
    // the async classes above were.
    services.addCBP("com.mongodb.connection.DefaultServerConnection", new DefaultServerConnectionProcessor(asyncEnabled));
    services.addCBP("com.mongodb.connection.QueryProtocol", new QueryProtocolProcessor());
    // Each write processor gets its XrProtocolType and a second string argument that differs per
    // class. For example, "insertRequestList" goes with InsertProtocol and "insertRequests" with
    // InsertCommandProtocol, while both update classes get "updates".
    services.addCBP("com.mongodb.connection.InsertProtocol", new WriteProtocolProcessor(XrProtocolType.INSERT, "insertRequestList"));
    services.addCBP("com.mongodb.connection.InsertCommandProtocol", new WriteProtocolProcessor(XrProtocolType.INSERT, "insertRequests"));
    services.addCBP("com.mongodb.connection.DeleteProtocol", new WriteProtocolProcessor(XrProtocolType.DELETE, "deletes"));
    services.addCBP("com.mongodb.connection.DeleteCommandProtocol", new WriteProtocolProcessor(XrProtocolType.DELETE, "deleteRequests"));
    services.addCBP("com.mongodb.connection.UpdateProtocol", new WriteProtocolProcessor(XrProtocolType.UPDATE, "updates"));
    services.addCBP("com.mongodb.connection.UpdateCommandProtocol", new WriteProtocolProcessor(XrProtocolType.UPDATE, "updates"));
    services.addCBP("com.mongodb.connection.GenericWriteProtocol", new GenericWriteProtocolProcessor());
    services.addCBP("com.mongodb.connection.CommandProtocol", new CommandProtocolProcessor());
    services.addCBP("com.mongodb.connection.GetMoreProtocol", new GetMoreProtocolProcessor());
    services.addCBP("com.mongodb.connection.KillCursorProtocol", new KillCursorProtocolProcessor());
  }

  /**
   * A later call for the same loader replaces the earlier listener, because WeakHashMap.put
   * overwrites the existing value.
   */
  public void addProtocolListener(ClassLoader loader, MongoDBProtocolListener listener) {
    this.protocolListeners.put(loader, listener);
  }

  /**
   * This static entry point delegates to the most recently constructed module. If none has been
   * constructed yet, it throws NullPointerException.
   */
  public static MongoDBProtocolListener getProtocolListener(ClassLoader loader) {
    return INSTANCE.getProtocolListenerImpl(loader);
  }

  private MongoDBProtocolListener getProtocolListenerImpl(ClassLoader loader) {
    MongoDBProtocolListener listener = protocolListeners.get(loader);
    if (listener != null) {
      return listener;
    }
    else {
      // A lookup miss logs a warning with the loader's identity string, and this happens on every
      // miss, since the no-op listener is never stored in the map.
      log.warn("No MongoDB protocol listener registered for {}", Platform.identityString(loader));
      return NOP_LISTENER;
    }
  }
  
}
