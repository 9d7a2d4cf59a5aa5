/*
 * Immutable holder whose public field keeps an optional entry point name, set once in the
 * constructor.
 */
package com.talnolio.xrebel.profilingconf;

import com.talnolio.xrebel.bundled.com.google.common.base.Optional;

public final class OptionalEntryPointName {

  public final Optional<EntryPointName> entryPointName;

  public OptionalEntryPointName(Optional<EntryPointName> entryPointName) {
    this.entryPointName = entryPointName;
  }

}
