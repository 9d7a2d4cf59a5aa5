/*
 * Splits a header value such as "text/html; charset=utf-8" into the text before the first
 * semicolon, here "text/html", and a parameter map, here charset mapped to a one-element list
 * holding "utf-8". A value with no semicolon gives null.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.util.tuple.Pair;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HeaderValueParser {
  public static class ParsedHeaderValue {
    public final String value;
    public final Map<String, List<String>> parameters = new HashMap<String, List<String>>();

    public ParsedHeaderValue(String header, Map<String, List<String>> parameters, int valSepIdx) {
      if (parameters != null) {
        // Copied first, so a parsed parameter with the same name replaces the supplied one.
        this.parameters.putAll(parameters);
      }
      this.value = header.substring(0, valSepIdx);

      valSepIdx++;
      if (valSepIdx < header.length()) {
        for (String s : StringUtils.split(header.substring(valSepIdx), ';')) {
          final Pair<String, String> pair = parseParameter(s);
          this.parameters.put(pair.left, Arrays.asList(pair.right));
        }
      }
    }

    private static Pair<String, String> parseParameter(String s) {
      final String[] parts = StringUtils.split(s, '=');
      if (parts.length >= 2) {
        return Pair.of(parts[0].trim(), parts[1].trim());
      }
      // A parameter without '=' is kept with an empty value.
      return Pair.of(parts[0].trim(), "");
    }
  }

  public static ParsedHeaderValue parse(String value, Map<String, List<String>> nonStandardParams) {
    int valSepIdx = value.indexOf(';');
    if (valSepIdx > -1) {
      return new ParsedHeaderValue(value, nonStandardParams, valSepIdx);
    }
    return null;
  }
}
