/*
 * Maps wildcard name patterns to values and finds which patterns a string matches. The constructor
 * sorts each pattern into one of two kinds: a pattern whose only '*' is its last character becomes
 * a plain prefix test, and every other pattern is compiled into an anchored regex by toPattern.
 * Lookups test prefixes first, then regexes, each in the order they were added.
 */
package com.talnolio.xrebel.util.filters;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class NamePatternMatchMap<T> {

  private static Logger log = LoggerFactory.getLogger(NamePatternMatchMap.class.getName());

  private final Map<String, T> prefixToValue = new HashMap<String, T>();
  private final Map<Pattern, T> patternToValue = new HashMap<Pattern, T>();
  private final List<String> prefixes = new ArrayList<String>();
  private final List<Pattern> patterns = new ArrayList<Pattern>();

  public NamePatternMatchMap(Map<String, T> patternValueMap) {
    for (Map.Entry<String, T> e : patternValueMap.entrySet()) {
      String pattern = e.getKey();
      try {
        // Example: "com.foo.*" becomes the prefix "com.foo."; "a*b*" has its first '*' earlier, so
        // it goes to toPattern.
        if (pattern.indexOf('*') == pattern.length() - 1) {
          String prefix = pattern.substring(0, pattern.length() - 1);
          prefixes.add(prefix);
          prefixToValue.put(prefix, e.getValue());
        } else {
          Pattern p = Pattern.compile(toPattern(pattern));
          patterns.add(p);
          patternToValue.put(p, e.getValue());
        }
      } catch (Exception ex) {
        // A pattern that throws is logged and left out, and the remaining patterns still load.
        log.error("Cannot compile as regexp: " + pattern + ": " + ex);
      }
    }
  }

  /**
   * Duplicate strings collapse into one key and every value is null, so only contains gives useful
   * answers on the result.
   */
  public static NamePatternMatchMap<Void> fromList(List<String> patterns) {
    Map<String, Void> map = new HashMap<String, Void>();
    for (String p : patterns) {
      map.put(p, null);
    }
    return new NamePatternMatchMap<Void>(map);
  }

  /**
   * Quotes the literal text between stars and turns each '*' into ".*"; empty segments from
   * adjacent stars are skipped. Example: "a*b*" gives "^\Qa\E.*\Qb\E.*".
   */
  final static String toPattern(String s) {
    StringBuilder pattern = new StringBuilder();

    int start = 0;
    if (s.startsWith("*")) {
      pattern.append(".*");
      start = 1;
    } else {
      pattern.append("^");
    }

    int end = s.indexOf('*', start);
    while (end > -1) {
      if (start < end)
        pattern.append(Pattern.quote(s.substring(start, end)));

      pattern.append(".*");
      start = end + 1;
      end = s.indexOf('*', start);
    }

    if (start < s.length()) {
      pattern.append(Pattern.quote(s.substring(start, s.length())));
    }

    return pattern.toString();
  }

  public boolean contains(String input) {
    for (String prefix : prefixes) {
      if (input.startsWith(prefix))
        return true;
    }
    for (Pattern pattern : patterns) {
      if (pattern.matcher(input).matches())
        return true;
    }

    return false;
  }

  /**
   * Returns the value of the first match. When several patterns match, which one wins depends on
   * the iteration order of the constructor's map. A null result can also mean there was no match.
   */
  public T get(String input) {
    for (String prefix : prefixes) {
      if (input.startsWith(prefix))
        return prefixToValue.get(prefix);
    }
    for (Pattern pattern : patterns) {
      if (pattern.matcher(input).matches())
        return patternToValue.get(pattern);
    }

    return null;
  }

  public List<T> getAll(String input) {
    List<T> matches = new ArrayList<T>(0);

    for (String prefix : prefixes) {
      if (input.startsWith(prefix))
        matches.add(prefixToValue.get(prefix));
    }
    for (Pattern pattern : patterns) {
      if (pattern.matcher(input).matches())
        matches.add(patternToValue.get(pattern));
    }

    return matches;
  }

}
