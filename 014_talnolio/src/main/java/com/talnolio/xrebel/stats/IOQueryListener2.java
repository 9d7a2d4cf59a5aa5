/*
 * Callback receiving each IO query with its context, and the id of each closed context.
 */
package com.talnolio.xrebel.stats;

import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.io.IOQuery;

import java.util.UUID;

public interface IOQueryListener2 {

  void onIOQuery(IOQuery query, CollectorContext ctx);

  void onContextClosed(UUID contextId);
}
