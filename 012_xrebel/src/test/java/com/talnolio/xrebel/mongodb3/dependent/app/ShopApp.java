package com.talnolio.xrebel.mongodb3.dependent.app;

import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoCollection;

import java.util.concurrent.Callable;

import org.bson.Document;

/**
 * Application code for the instrumentation test: it is loaded together with the driver by the
 * test's instrumenting class loader, so its driver calls go through the instrumented classes.
 */
public class ShopApp implements Callable<Object> {
  private final int port;

  /**
   * The parameter is an Integer because the test looks the constructor up with Integer.class.
   */
  public ShopApp(Integer port) {
    this.port = port;
  }

  public Object call() {
    MongoClient client = new MongoClient(new ServerAddress("127.0.0.1", port));
    try {
      MongoCollection<Document> users = client.getDatabase("shop").getCollection("users");
      users.insertOne(new Document("name", "ann"));
      // first() is null when nothing matches, and getString would then throw. The driver sends
      // this find with limit 1.
      return users.find(new Document("name", "ann")).first().getString("name");
    } finally {
      client.close();
    }
  }
}
