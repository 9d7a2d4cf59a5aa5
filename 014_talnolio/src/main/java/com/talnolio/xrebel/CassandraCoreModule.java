/*
 * Registers at boot one bytecode processor per Cassandra driver class, keyed by the fully
 * qualified name of the class it rewrites; nested classes use the binary name with $, as for
 * MultiPage. The result-set pair works together: ArrayBackedResultSet gets the statement hook, and
 * MultiPage stores that statement so its page fetches can be reported.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.modules.CoreModule;

@Singleton
public class CassandraCoreModule implements CoreModule {

    @Override
    public void initialize(BoottimeServices services) {
        services.addCBP("com.datastax.driver.core.DefaultResultSetFuture", new DefaultResultSetFutureProcessor());
        services.addCBP("com.datastax.driver.core.BatchStatement", new BatchStatementProcessor());
        services.addCBP("com.datastax.driver.core.BoundStatement", new BoundStatementProcessor());
        services.addCBP("com.datastax.driver.core.RegularStatement", new QueryStringAccessorProcessor());
        services.addCBP("com.datastax.driver.core.SimpleStatement", new CassandraStatementProcessor());
        services.addCBP("com.datastax.driver.core.querybuilder.BuiltStatement", new BuiltStatementProcessor());

        services.addCBP("com.datastax.driver.core.ArrayBackedResultSet", new ArrayBackedResultSetProcessor());
        services.addCBP("com.datastax.driver.core.ArrayBackedResultSet$MultiPage", new MultiPageResultSetProcessor());

        services.addCBP("com.datastax.driver.core.RequestHandler", new StopwatchTimedProcessor());

    }


}
