/*
 * Serves table-name lookups for SQL strings through a size-bounded cache and parses off the
 * calling thread. A hit returns an already completed future. A miss submits a parse to the default
 * executor, and that task stores its result so later identical strings skip parsing.
 */
package com.talnolio.xrebel.sql.parsing;

import com.talnolio.xrebel.bundled.com.google.common.util.concurrent.Futures;
import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.bundled.com.google.common.cache.Cache;
import com.talnolio.xrebel.bundled.com.google.common.cache.CacheBuilder;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.com.google.inject.name.Named;
import com.talnolio.xrebel.conf.RebelConfiguration;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

@Singleton
public class TableNamesParserFacade {

  private final TableNamesParser tableNamesParser;
  private final XRebelExecutorService executorService;

  // basic in-memory cache
  private Cache<String, List<String>> cache;

  @Inject
  public TableNamesParserFacade(TableNamesParser tableNamesParser,
                                @Named("default") XRebelExecutorService executorService,
                                RebelConfiguration configuration) {
    this.tableNamesParser = tableNamesParser;
    this.executorService = executorService;
    // The cache key is the raw query text, so the same statement with different leading comments
    // is parsed and stored separately.
    this.cache = CacheBuilder.newBuilder().maximumSize(configuration.tableNamesCacheSize).build();
  }

  public Future<List<String>> fetchTableNames(final String query) {
    List<String> present = this.cache.getIfPresent(query);
    if (present != null) {
      return Futures.immediateFuture(present);
    } else {
      return executorService.getExecutor().submit(new Callable<List<String>>() {
        @Override
        public List<String> call() throws Exception {
          List<String> tableNames = tableNamesParser.parseTableNames(query);
          // Concurrent misses for the same string each parse it; the later put replaces the
          // earlier, equal result.
          cache.put(query, tableNames);
          return tableNames;
        }
      });
    }
  }
}
