/*
 * Turns a SQL string and its table names into a short label. Leading comments are stripped, the
 * upper-cased first word picks a template, and the table names follow it, upper-cased and
 * comma-joined. Without names the cleaned query comes back unchanged, and so does any keyword not
 * listed here, such as CREATE.
 */
package com.talnolio.xrebel.sql.parsing;

import com.talnolio.xrebel.bundled.com.google.common.base.Joiner;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Generates appropriate query descriptions
 */
@Singleton
public class QueryDescriber {

  private static final Pattern LEADING_WORD_PATTERN = Pattern.compile("^\\w*");

  private final Joiner joiner = Joiner.on(", ");

  @Inject
  public QueryDescriber() {
  }

  public String describe(String queryString, List<String> tableNames) {
    String cleanedQuery = CommentStripper.stripComments(queryString);
    // Because ^\w* always matches, a query that starts with a non-word character such as '(' gets
    // an empty keyword and ends at the final return.
    String firstWord = firstKeyword(cleanedQuery);

    // SHOW statements are shortened even without table names
    if (tableNames.isEmpty() && !firstWord.equals("SHOW")) {
      return cleanedQuery;
    }

    if(firstWord.equals("SELECT")) {
      // Example: SELECT with tables a and b yields "SELECT ... FROM A, B".
      return joinNames("SELECT ... FROM ", tableNames);
    }
    else if(firstWord.equals("UPDATE")) {
      return joinNames("UPDATE ", tableNames);
    }
    else if(firstWord.equals("INSERT")) {
      return joinNames("INSERT INTO ", tableNames);
    }
    else if(firstWord.equals("UPSERT")) {
      return joinNames("UPSERT INTO ", tableNames);
    }
    else if(firstWord.equals("DELETE")) {
      return joinNames("DELETE FROM ", tableNames);
    }
    else if(firstWord.equals("SHOW")) {
      // The search uses an upper-cased copy but the cut comes from the original, so "show tables
      // where x=1" yields "show tables".
      final int idx = cleanedQuery.toUpperCase(Locale.ENGLISH).indexOf(" WHERE");
      return (idx > 0) ? cleanedQuery.substring(0, idx).trim() : cleanedQuery;
    }

    return cleanedQuery;
  }

  private String joinNames(String leadingQueryPart, List<String> tableNames) {
    return leadingQueryPart + joiner.join(tableNames).toUpperCase(Locale.ENGLISH);
  }

  private String firstKeyword(String input) {
    Matcher matcher = LEADING_WORD_PATTERN.matcher(input);
    return matcher.find() ? matcher.group().toUpperCase(Locale.ENGLISH) : "";
  }
}
