/*
 * Replaces parameter placeholders in SQL text using only a regular expression; SqlParsingService
 * uses it when the real parser fails. The text is split into quoted literals, found by the
 * pattern, and the plain SQL between them. Placeholders are searched only in the plain parts and
 * recorded as positions in those parts' StringBuilders. They are then filled with provider values
 * from last to first, and all parts are joined back in order.
 */
package com.talnolio.xrebel.sql.parsing;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.DataObfuscator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Singleton
public class FallbackSqlParser {

  private static final Logger LOG = LoggerFactory.getLogger("SQL");

  private final DataObfuscator formatter;

  @Inject
  public FallbackSqlParser(DataObfuscator formatter) {
    this.formatter = formatter;
  }

  public String replacePlaceholders(String sql, ParameterValueProvider parameterValueProvider) {
    return replacePlaceholders(sql, "?", parameterValueProvider);
  }

  public String replacePlaceholders(String sql, String placeholder, ParameterValueProvider parameterValueProvider) {
    // The placeholder is spliced into the regex source unquoted. For "?" this forms a lazy ".*?",
    // so a match is either "''" or a quote through the nearest quote that follows a non-backslash
    // character. Example: in "a = '?x' and b = ?" the literal "'?x'" is matched, leaving " and b =
    // ?" as the part searched.
    Pattern pattern = Pattern.compile("'('|.*" + placeholder + "[^\\\\]')");
    Matcher matcher = pattern.matcher(sql);
    // first we will separate all parameter values, also p - position of next token in sql
    List<StringBuilder> tokens = new ArrayList<StringBuilder>();
    List<StringBuilder> sqlTokens = new ArrayList<StringBuilder>();
    int p = 0;
    while (matcher.find()) {
      int start = matcher.start();
      int end = matcher.end();
      // Each plain part is the same StringBuilder object in both lists, so later edits made
      // through sqlTokens appear when tokens are joined.
      if (start > p) {
        StringBuilder sqlToken = new StringBuilder(sql.substring(p, start));
        tokens.add(sqlToken);
        sqlTokens.add(sqlToken);
      }
      tokens.add(new StringBuilder(sql.substring(start, end)));
      p = end;
    }
    if (p < sql.length()) {
      StringBuilder sqlToken = new StringBuilder(sql.substring(p));
      tokens.add(sqlToken);
      sqlTokens.add(sqlToken);
    }

    LOG.trace("Tokenized sql '{}' to {} tokens, including {} sqlTokens.", formatter.obfuscateQuery(sql, "sql"), tokens.size(), sqlTokens.size());

    // now find occurrences of ? in sql parts
    List<Placeholder> placeholders = new ArrayList<Placeholder>();
    for (StringBuilder token : sqlTokens) {
      int index = 0;
      while ((index = token.indexOf(placeholder, index)) != -1) {
        LOG.trace("Adding placeholder at index {}: token= '{}'", index, formatter.obfuscate(token.toString(), "token"));
        placeholders.add(new Placeholder(index++, token));
      }
    }
    // now replace ? with actual values
    int i = placeholders.size() - 1;
    int phlen = placeholder.length();
    for (String value : parameterValueProvider.getParamValues(placeholders.size())) {
      Placeholder ph = placeholders.get(i--);
      // A null value puts the placeholder text back, leaving that spot unchanged.
      String replacement = value != null ? (parameterValueProvider.surroundWithMarks() ? "{mark}" + value + "{/mark}" : value)
          : placeholder;
      ph.builder.replace(ph.index, ph.index + phlen, replacement);
    }
    // combine all tokens together
    StringBuilder sb = new StringBuilder();
    for (StringBuilder t : tokens) {
      sb.append(t.toString());
    }
    return sb.toString();
  }
}
