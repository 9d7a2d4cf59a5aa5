/*
 * Registers patches for Cassandra driver classes at boot: statement types, result sets, the result
 * future and the request handler. Each addCBP call pairs a driver class name with a new patch
 * object.
 */
package com.talnolio.xrebel.sdk.io.cassandra;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.ArrayBackedResultSetPatch;
import com.talnolio.xrebel.ArrayBackedResultSetMultiPagePatch;
import com.talnolio.xrebel.BatchStatementPatch;
import com.talnolio.xrebel.BoundStatementPatch;
import com.talnolio.xrebel.BuiltStatementPatch;
import com.talnolio.xrebel.DefaultResultSetFuturePatch;
import com.talnolio.xrebel.RegularStatementPatch;
import com.talnolio.xrebel.RequestHandlerPatch;
import com.talnolio.xrebel.SimpleStatementPatch;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.sdk.modules.CoreModule;

@Singleton
public class CassandraModule implements CoreModule
{

  @Override
  public void initialize(BoottimeServices boottimeServices)
  {
    boottimeServices.addCBP("com.datastax.driver.core.DefaultResultSetFuture", new DefaultResultSetFuturePatch());
    boottimeServices.addCBP("com.datastax.driver.core.BatchStatement", new BatchStatementPatch());
    boottimeServices.addCBP("com.datastax.driver.core.BoundStatement", new BoundStatementPatch());
    boottimeServices.addCBP("com.datastax.driver.core.RegularStatement", new RegularStatementPatch());
    boottimeServices.addCBP("com.datastax.driver.core.SimpleStatement", new SimpleStatementPatch());
    boottimeServices.addCBP("com.datastax.driver.core.BuiltStatement", new BuiltStatementPatch());
    boottimeServices.addCBP("com.datastax.driver.core.ArrayBackedResultSet", new ArrayBackedResultSetPatch());
    // The nested MultiPage class is named in binary form, with '$' between the outer and inner
    // class names.
    boottimeServices.addCBP("com.datastax.driver.core.ArrayBackedResultSet$MultiPage", new ArrayBackedResultSetMultiPagePatch());
    boottimeServices.addCBP("com.datastax.driver.core.RequestHandler", new RequestHandlerPatch());
  }

}
