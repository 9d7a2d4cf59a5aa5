package com.talnolio.xrebel.mongodb3.dependent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.mongodb.MongoClient;
import com.mongodb.MongoNamespace;
import com.mongodb.ServerAddress;
import com.mongodb.bulk.BulkWriteResult;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.BulkWriteOptions;
import com.mongodb.client.model.InsertOneModel;
import com.mongodb.client.model.WriteModel;
import com.talnolio.xrebel.mongodb3.sdk.XrMongoDBProtocol;
import com.talnolio.xrebel.mongodb3.sdk.XrProtocolType;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.mongodb.MongoDB3IOQuery;
import com.talnolio.xrebel.sdk.io.mongodb.XrWriteRequest;
import com.talnolio.xrebel.traces.StackSnapshot;
import com.talnolio.xrebel.traces.sdk.StackProvider;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.Document;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * MongoDB driver 3: the nested module's collector is driven with the calls the instrumented
 * driver makes (onStartCall from MongoCollectionImpl.bulkWrite, onExecute from the connection with
 * the insert protocol, onReturn with the driver's real result), behind the licence check, against
 * an in-memory MongoDB server on 127.0.0.1.
 */
public class MongoDBCollectorImplTest {

  private MongoServer server;
  private MongoClient client;
  private final List<IOQuery> recorded = new ArrayList<IOQuery>();
  /**
   * The IOCollector keeps every query in recorded and is always active, so the collector under
   * test always records. Its stack provider never gives a snapshot.
   */
  private final MongoDBCollectorImpl collector = new MongoDBCollectorImpl(new IOCollector() {
    public void add(IOQuery ioQuery) {
      recorded.add(ioQuery);
    }

    public StackProvider stackProvider() {
      return new StackProvider() {
        public StackSnapshot getStackSnapshot() {
          return null;
        }
      };
    }

    public boolean isActive() {
      return true;
    }
  });

  @Before
  public void startServer() {
    server = new MongoServer(new MemoryBackend());
    // Port 0 lets the system pick a free port, and the client is pointed at the address actually
    // bound.
    server.bind("127.0.0.1", 0);
    InetSocketAddress address = server.getLocalAddress();
    client = new MongoClient(new ServerAddress(address));
  }

  @After
  public void stopServer() {
    // The client is closed before the server it talks to is shut down.
    client.close();
    server.shutdownNow();
  }

  @Test
  public void bulkInsertIsRecordedAsShellTextWithItsRowCount() {
    MongoCollection<Document> users = client.getDatabase("shop").getCollection("users");
    List<WriteModel<Document>> inserts = new ArrayList<WriteModel<Document>>();
    inserts.add(new InsertOneModel<Document>(new Document("name", "ann")));
    inserts.add(new InsertOneModel<Document>(new Document("name", "bob")));
    BulkWriteOptions options = new BulkWriteOptions().ordered(true);

    // The calls follow the order the instrumented driver makes them: start, execute with the
    // protocol, the real bulkWrite, return with its result, end. The driver here is not
    // instrumented, so onExecute is fed by hand with the same two documents.
    collector.onStartCall(users, options);
    collector.onExecute(insertProtocol(users.getNamespace(),
        new BsonDocument("name", new BsonString("ann")), new BsonDocument("name", new BsonString("bob"))));
    BulkWriteResult result = users.bulkWrite(inserts, options);
    collector.onReturn(result);
    collector.onEndCall();

    // The two inserts reached the server. numRowsProcessed 2 comes from the result given to
    // onReturn.
    assertEquals(2, users.countDocuments());
    assertEquals(1, recorded.size());
    // The collector records a MongoDB3QueryStub, and its fields are read from the final query.
    MongoDB3IOQuery query = (MongoDB3IOQuery) ((MongoDB3QueryStub) recorded.get(0)).getFinalIOQuery();
    // ordered(true) in the options is what gives initializeOrderedBulkOp.
    assertEquals("db.users.initializeOrderedBulkOp();", query.title);
    assertEquals("var bulk = db.users.initializeOrderedBulkOp();\n"
        + "bulk.insert([{\"name\": \"ann\"}, {\"name\": \"bob\"}]);\n"
        + "bulk.execute();", query.body);
    assertEquals("users", query.collection);
    assertEquals(2, query.numRowsProcessed);
  }

  @Test
  public void failedCallIsRecordedWithItsException() {
    MongoCollection<Document> users = client.getDatabase("shop").getCollection("users");
    RuntimeException failure = new RuntimeException("duplicate key");

    // An error with no onExecute still makes one query, and it holds the very exception object
    // that was passed in.
    collector.onStartCall(users);
    collector.onError(failure, "insertOne");
    collector.onEndCall();

    assertEquals(1, recorded.size());
    assertSame(failure, recorded.get(0).exception);
  }

  @Test
  public void nestedDriverCallsMakeOneQuery() {
    MongoCollection<Document> users = client.getDatabase("shop").getCollection("users");
    // Starts nest, and only the end that matches the outermost start records a query.
    collector.onStartCall(users);
    collector.onStartCall(users);
    collector.onExecute(insertProtocol(users.getNamespace(), new BsonDocument("n", new BsonInt32(1))));
    collector.onEndCall();
    assertEquals("inner end does not register", 0, recorded.size());
    collector.onEndCall();
    assertEquals(1, recorded.size());
  }

  /** What the insert protocol exposes once the agent has added XrMongoDBProtocol to it. */
  private static XrMongoDBProtocol insertProtocol(final MongoNamespace namespace, BsonDocument... documents) {
    final List<Object> requests = new ArrayList<Object>();
    for (final BsonDocument document : documents) {
      requests.add(new XrWriteRequest() {
        public BsonDocument getFilter() {
          return null;
        }

        public BsonDocument getDocument() {
          return document;
        }

        public BsonValue getUpdateValue() {
          return null;
        }
      });
    }
    return new XrMongoDBProtocol() {
      public XrProtocolType __xr__type() {
        return XrProtocolType.INSERT;
      }

      public List<Object> __xr__requests() {
        return Collections.unmodifiableList(requests);
      }

      public Object __xr__namespace() {
        return namespace;
      }
    };
  }
}
