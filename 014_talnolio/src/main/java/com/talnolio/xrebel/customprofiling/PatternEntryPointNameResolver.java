/*
 * Names entry point events from configured patterns: the constructor builds a match map from the
 * config rules, and resolve describes the event, finds a pattern name, combines it with any
 * earlier name and renders the result as a template against the call context.
 */
package com.talnolio.xrebel.customprofiling;

import com.talnolio.xhub.protocol.summaries.EventSummary;
import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.customprofiling.nametemplates.NameTemplateRenderer;
import com.talnolio.xrebel.profilingconf.EntryPointName;
import com.talnolio.xrebel.profilingconf.EntryPointPattern;
import com.talnolio.xrebel.profilingconf.ProfilingConfig;
import com.talnolio.xrebel.util.filters.NamePatternMatchMap;

import java.util.HashMap;
import java.util.Map;

@Singleton
public class PatternEntryPointNameResolver implements EntryPointNameResolver {

  private final NameTemplateRenderer templateRenderer = new NameTemplateRenderer();
  private final NamePatternMatchMap<EntryPointName> patternMatcher;

  @Inject
  public PatternEntryPointNameResolver(ProfilingConfig config) {

    // Rules with the same pattern collapse to one entry, the last rule in the config winning.
    Map<String, EntryPointName> nameMap = new HashMap<String, EntryPointName>();

    for (EntryPointPattern rule : config.rules) {
      nameMap.put(rule.pattern, rule.entryPointName);
    }

    patternMatcher = new NamePatternMatchMap<EntryPointName>(nameMap);
  }

  @Override
  public Optional<EntryPointName> resolve(EventSummary evt, EntryPointCallContext ctx, Optional<EntryPointName> initialValue) {

    String typeName = EventSummaryNames.describe(evt);

    // Without a match, the earlier name, if any, passes through unchanged to rendering.
    EntryPointName match = patternMatcher.get(typeName);
    Optional<EntryPointName> result = initialValue;

    if (match != null) {

      if (initialValue.isPresent()) {
        EntryPointName existing = initialValue.get();

        // an existing name marked as override keeps the pattern name out
        if (!existing.override) {
          // The pattern name goes in front of a non-override name, e.g. pattern Api/ and existing
          // users give Api/users, carrying the pattern's override flag.
          result = Optional.of(new EntryPointName(match.name + existing.name, match.override));
        }
      } else {
        result = Optional.of(match);
      }
    }

    if (result.isPresent()) {
      EntryPointName name = result.get();
      String rendered = templateRenderer.renderEntryPointName(name, ctx);

      // A template that renders to an empty string yields no name at all.
      return rendered.isEmpty() ? Optional.<EntryPointName>absent() : Optional.of(new EntryPointName(rendered, name.override));

    } else {
      return Optional.absent();
    }
  }

}
