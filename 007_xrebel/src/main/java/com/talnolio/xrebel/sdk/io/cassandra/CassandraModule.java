/*
 * Registers processors for DataStax Cassandra driver classes with the boot-time services, each
 * keyed by the fully qualified name of the driver class it applies to; CassandraPlugin binds this
 * class as its core module.
 */
package com.talnolio.xrebel.sdk.io.cassandra;

import com.talnolio.xrebel.ArrayBackedResultSetCBP;
import com.talnolio.xrebel.CassandraBatchStatementProcessor;
import com.talnolio.xrebel.CassandraBoundStatementProcessor;
import com.talnolio.xrebel.CassandraQueryStringProcessor;
import com.talnolio.xrebel.CassandraResultSetFutureProcessor;
import com.talnolio.xrebel.CassandraResultSetProcessor;
import com.talnolio.xrebel.CassandraSimpleStatementProcessor;
import com.talnolio.xrebel.CassandraStatementInstrumenter;
import com.talnolio.xrebel.CassandraTimedRequestProcessor;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;

@Singleton
public class CassandraModule implements CoreModule {
  @Override
  public void initialize(BoottimeServices s) {
    s.addCBP("com.datastax.driver.core.DefaultResultSetFuture", new CassandraResultSetFutureProcessor());
    s.addCBP("com.datastax.driver.core.BatchStatement", new CassandraBatchStatementProcessor());
    s.addCBP("com.datastax.driver.core.BoundStatement", new CassandraBoundStatementProcessor());
    s.addCBP("com.datastax.driver.core.RegularStatement", new CassandraQueryStringProcessor());
    s.addCBP("com.datastax.driver.core.SimpleStatement", new CassandraStatementInstrumenter());
    s.addCBP("com.datastax.driver.core.BuiltStatement", new CassandraSimpleStatementProcessor());
    s.addCBP("com.datastax.driver.core.ArrayBackedResultSet", new ArrayBackedResultSetCBP());
    // Nested classes are named in binary form with '$', as the class name appears at runtime, not
    // with a dot.
    s.addCBP("com.datastax.driver.core.ArrayBackedResultSet$MultiPage", new CassandraResultSetProcessor());
    s.addCBP("com.datastax.driver.core.RequestHandler", new CassandraTimedRequestProcessor());
  }
}
