/*
 * Exposes a batch's member statements as a raw list for rendering.
 */
package com.talnolio.xrebel.sdk.io.cassandra;

import java.util.List;

public interface XrCassandraBatchStatement
{

  List __xr__getStatements();

}
