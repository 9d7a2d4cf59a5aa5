/*
 * Decides an entry point event's name from the event, its call context and an optional name found
 * earlier.
 */
package com.talnolio.xrebel.customprofiling;

import com.talnolio.xhub.protocol.summaries.EventSummary;
import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.profilingconf.EntryPointName;

public interface EntryPointNameResolver {

  Optional<EntryPointName> resolve(EventSummary event, EntryPointCallContext ctx, Optional<EntryPointName> initialValue);

}
