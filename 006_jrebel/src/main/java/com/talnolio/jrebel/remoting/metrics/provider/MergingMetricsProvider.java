package com.talnolio.jrebel.remoting.metrics.provider;

import com.talnolio.jrebel.remoting.metrics.RemotingMetricsQueryException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The metrics of several remote servers as one map. For a merge key the value is true when any
 * server reports true; for the other keys the first server reporting the key wins. Servers that
 * cannot be asked are left out; it fails only when none could be asked.
 */
public class MergingMetricsProvider {

  private final Set<String> mergeKeys;
  private final List<RemoteServerMetricsProvider> providers;

  public MergingMetricsProvider(Set<String> mergeKeys, List<RemoteServerMetricsProvider> providers) {
    this.mergeKeys = mergeKeys;
    this.providers = providers;
  }

  public Map<String, Object> get() throws RemotingMetricsQueryException {
    Map<String, Object> merged = new HashMap<String, Object>();
    RemotingMetricsQueryException failure = null;
    // Counts servers that answered; a failure is rethrown only when this stays zero.
    int answered = 0;
    for (RemoteServerMetricsProvider provider : providers) {
      Map<String, Object> values;
      try {
        values = provider.get();
      } catch (RemotingMetricsQueryException e) {
        failure = e;
        continue;
      }
      answered++;
      for (Map.Entry<String, Object> entry : values.entrySet()) {
        String key = entry.getKey();
        if (mergeKeys.contains(key)) {
          // Reads the value as text: Boolean true or "true" in any case counts. Example: A false,
          // B "TRUE" → true. Once true, later servers cannot reset it.
          boolean any = Boolean.TRUE.equals(merged.get(key)) || Boolean.parseBoolean(String.valueOf(entry.getValue()));
          merged.put(key, any);
        } else if (!merged.containsKey(key)) {
          merged.put(key, entry.getValue());
        }
      }
    }
    // An empty provider list gives an empty map, not an exception. When all servers fail, only the
    // last failure is thrown.
    if (answered == 0 && failure != null) {
      throw failure;
    }
    return merged;
  }
}
