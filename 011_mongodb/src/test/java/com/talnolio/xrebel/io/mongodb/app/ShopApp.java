package com.talnolio.xrebel.io.mongodb.app;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import java.util.concurrent.Callable;

/**
 * Application code for the instrumentation test (driver 2 API), loaded with the driver by the
 * test's instrumenting class loader.
 */
public class ShopApp implements Callable<Object> {
  private final int port;

  /**
   * The parameter is an Integer because the test looks the constructor up with Integer.class.
   */
  public ShopApp(Integer port) {
    this.port = port;
  }

  /**
   * One insert and one findOne, the two operations the test expects to see recorded. The client is
   * closed even when a call throws, and a findOne that matches nothing gives null, which fails on
   * get.
   */
  public Object call() throws Exception {
    MongoClient client = new MongoClient("127.0.0.1", port);
    try {
      DBCollection users = client.getDB("shop").getCollection("users");
      users.insert(new BasicDBObject("name", "ann"));
      DBObject found = users.findOne(new BasicDBObject("name", "ann"));
      return found.get("name");
    } finally {
      client.close();
    }
  }
}
