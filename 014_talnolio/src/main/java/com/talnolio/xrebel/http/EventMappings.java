/*
 * Holds an ordered list of protocol mappings that starts with one entry and grows by appending,
 * with getLast returning the most recent entry.
 */
package com.talnolio.xrebel.http;

import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class EventMappings {

  public final List<ProtocolMappable>            mappings;

  public EventMappings(ProtocolMappable mapping) {
    this.mappings = new ArrayList<ProtocolMappable>(1);
    add(mapping);
  }

  public final void add(ProtocolMappable mapping) {
    mappings.add(mapping);
  }

  @Nullable
  public ProtocolMappable getLast() {
    // The constructor always adds an entry, so null comes back only after the public list has been
    // emptied from outside.
    if (!mappings.isEmpty()) {
      return mappings.get(mappings.size() - 1);
    } else {
      return null;
    }
  }

}
