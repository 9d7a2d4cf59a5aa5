/*
 * Request data carrying only a label, reported as an unidentified source with no summary. The
 * second constructor takes the start time from the caller instead of the clock, while the
 * nanosecond start is still taken at construction.
 */
package com.talnolio.xrebel.sdk;

import com.talnolio.xhub.protocol.mappings.EventMapping;
import com.talnolio.xhub.protocol.summaries.EventSummary;
import com.talnolio.xrebel.sdk.protocol.source.SourceInfo;
import com.talnolio.xrebel.sdk.protocol.source.UnidentifiedSourceInfo;

public class NoContextData extends RequestData {
  public final String label;
  public NoContextData(String label) {
    super();
    this.label = label;
  }
  public NoContextData(String label, long timestamp) {
    super(timestamp);
    this.label = label;
  }

  @Override
  public SourceInfo toSourceInfo() {
    return new UnidentifiedSourceInfo(label);
  }

  @Override
  public EventSummary getSummary(EventMapping eventMapping) {
    // Callers receive no summary for this kind of request.
    return null;
  }

}
