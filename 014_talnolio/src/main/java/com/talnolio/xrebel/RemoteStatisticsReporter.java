/*
 * Keeps usage statistics about end-to-end traces in the StatsManager as string values.
 * recordStatistics adds the number of HTTP traces in a batch to a running request count. It also
 * merges their normalized host paths into an in-memory set, storing the set's size as the host
 * count only when it exceeds the stored value. Calls are serialized by synchronizing
 * recordStatistics, which also guards the host set.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.protocol.RequestDataWire;
import com.talnolio.xrebel.sdk.protocol.source.HttpQueryInfo;
import com.talnolio.xrebel.sdk.protocol.source.SourceInfo;
import com.talnolio.xrebel.stats.StatsManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Singleton
public class RemoteStatisticsReporter {

  private static final Logger logger = LoggerFactory.getLogger("Remote");

  private final StatsManager statsManager;
  /**
   * Hosts seen by this instance; updateMaxStatistic only ever raises the stored count from this
   * set's size, never lowers it.
   */
  private Set<String> remoteHosts = new HashSet<String>();

  @Inject
  public RemoteStatisticsReporter(StatsManager statsManager) {
    this.statsManager = statsManager;
  }

  synchronized void recordStatistics(List<RequestDataWire> traces) {
    recordRequestCount(countHttpRequests(traces));
    recordHosts(collectHttpHosts(traces));
  }

  private void recordRequestCount(int count) {
    String value = statsManager.getStringStat("e2e-request.count");
    // A missing or non-numeric stored value counts as 0, so a first batch with 3 HTTP traces
    // stores "3".
    int curVal = parseCount(value);
    try {
      statsManager.setStringStat("e2e-request.count", Integer.toString(curVal + count));
    } catch (Throwable ignored) {
      logger.debug("Failed to write remote statistics count");
    }
  }

  private void recordHosts(Set<String> hosts) {
    boolean modified = remoteHosts.addAll(hosts);
    // The stat is rewritten only when the batch brought a host not seen before.
    if (modified) {
      updateMaxStatistic("e2e-host.count", remoteHosts.size());
    }
  }

  private void updateMaxStatistic(String key, int value) {
    String valueStr = statsManager.getStringStat(key);
    int curVal = parseCount(valueStr);
    try {
      // Example: with "5" stored, a set size of 4 keeps 5, while a size of 6 writes "6".
      if (value > curVal) {
        statsManager.setStringStat(key, Integer.toString(value));
      }
    } catch (Throwable ignored) {
      logger.debug("Failed to write remote statistics, key: " + key + ", value: " + value);
    }
  }

  private int countHttpRequests(List<RequestDataWire> traces) {
    int count = 0;
    for (RequestDataWire requestData : traces) {
      // Only traces whose source type is http are counted; all others are skipped.
      if (requestData.sourceInfo.type.equals(SourceInfo.SourceInfoType.http)) {
        count += 1;
      }
    }
    return count;
  }

  private Set<String> collectHttpHosts(List<RequestDataWire> traces) {
    Set<String> hosts = SetFactory.newSet();
    for (RequestDataWire requestData : traces) {
      if (!requestData.sourceInfo.type.equals(SourceInfo.SourceInfoType.http)) continue;

      // The http type check above is what makes this cast hold.
      HttpQueryInfo info = (HttpQueryInfo) requestData.sourceInfo;
      String host = normalizeContextPath(info.contextPath);
      hosts.add(host);
    }
    return hosts;
  }

  static String normalizeContextPath(String contextPath) {
    String[] parts = contextPath.split("/", 2);

    if (parts.length > 0) {
      String host = parts[0].replaceFirst("127.0.0.1", "localhost");
      host = host.replaceFirst("0:0:0:0:0:0:0:1", "localhost");

      return parts.length == 2 ? host + "/" + parts[1] : host;
    }

    return contextPath;
  }

  private int parseCount(String value) {
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException nfe) {
      return 0;
    }
  }

}
