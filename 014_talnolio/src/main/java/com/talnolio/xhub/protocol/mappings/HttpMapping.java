/*
 * Describes an HTTP endpoint as a set of methods plus a path. When attached to a summary,
 * EventSummary.toEntryPoint uses this mapping's aggregation in place of the summary's own.
 */
package com.talnolio.xhub.protocol.mappings;

import com.talnolio.xhub.protocol.aggregation.Aggregation;
import com.talnolio.xhub.protocol.aggregation.HttpAggregation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class HttpMapping extends EventMapping {
  public final Set<String> methods;
  public final String path;

  private HttpMapping() {
    super(null);
    this.methods = null;
    this.path = null;
  }

  public HttpMapping(Set<String> methods, String path) {
    super(MappingType.http);
    this.methods = methods;
    this.path = path;
  }

  @Override
  public Aggregation toAggregation() {
    // Each method is upper-cased with a fixed locale, and the TreeSet then sorts the names and
    // drops duplicates. For example, {"get", "GET", "post"} becomes [GET, POST].
    List<String> strings = new ArrayList<String>(methods.size());
    for (String s : methods) {
      strings.add(s.toUpperCase(Locale.ENGLISH));
    }
    return new HttpAggregation(new TreeSet<String>(strings), path);
  }

}
