/*
 * Extracts the table names a SQL statement references. Leading comments are stripped, the text is
 * parsed into a statement tree, and a TableNameCollector walks that tree. If parsing or walking
 * throws anything, a regex fallback chosen by the first keyword tries to recover one name. The
 * result is never null: empty input or a failed fallback gives an empty list.
 */
package com.talnolio.xrebel.sql.parsing;

import com.talnolio.xrebel.bundled.com.foundationdb.sql.parser.SQLParser;
import com.talnolio.xrebel.bundled.com.foundationdb.sql.parser.StatementNode;
import com.talnolio.xrebel.bundled.com.google.common.base.Strings;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.javax.annotation.Nonnull;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Singleton
public class TableNamesParser {

  /**
   * Matches from a '(' to the first ')' that is followed by whitespace and AS, so "FROM (SELECT y
   * FROM t) AS s" loses the subquery and its inner FROM before the fallback search.
   */
  private static final Pattern PARENTHESIZED_ALIAS_PATTERN =  Pattern.compile("\\(.+?\\)\\s+?as", Pattern.CASE_INSENSITIVE| Pattern.DOTALL);

  /**
   * Parse the query as SQL and return the table names it references
   */
  @Nonnull
  public List<String> parseTableNames(String queryString) {
    if (Strings.isNullOrEmpty(queryString)) {
      return Collections.emptyList();
    }

    String cleanedQuery = CommentStripper.stripComments(queryString);
    try {
      SQLParser parser = new SQLParser();
      StatementNode statement = parser.parseStatement(cleanedQuery);

      TableNameCollector collector = new TableNameCollector();
      statement.accept(collector);
      return collector.getTableNames();
    } catch (Exception e) {
      String fallbackTableName = fallbackTableName(cleanedQuery);
      if (fallbackTableName != null) {
        return Collections.singletonList(fallbackTableName);
      }
    }

    return Collections.emptyList();
  }

  /**
   * For those occasions when foundation SQL parser fails, try to extract table name in a fallback manner.
   * It helps at least with simpler statements like DELETE FROM xyz /* comment * / etc. and DELETE FROM xyz USING..
   */
  protected @Nullable String fallbackTableName(String cleanedQuery) {
    String upper = cleanedQuery.toUpperCase(Locale.ENGLISH);

    if (upper.startsWith("SELECT")) {
      String result = findNameAfter("FROM", removeParenthesized(cleanedQuery));
      // A table function such as FROM TABLE(f()) captures the word TABLE, which is reported as
      // "TABLE (...)".
      if (result != null && "TABLE".equals(result.toUpperCase(Locale.ENGLISH))) {
        return "TABLE (...)";
      }
      return result;
    } if (upper.startsWith("UPDATE")) {
      return findNameAfter("UPDATE", cleanedQuery);
    } if (upper.startsWith("INSERT")) {
      // Searching for INTO rather than INSERT skips modifiers, e.g. "INSERT IGNORE INTO t" gives
      // t.
      return findNameAfter("INTO", cleanedQuery);
    } if (upper.startsWith("UPSERT")) {
      return findNameAfter("INTO", cleanedQuery);
    } if (upper.startsWith("DELETE")) {
      return findNameAfter("FROM", cleanedQuery);
    } else {
      return null;
    }
  }

  @Nullable
  private String findNameAfter(String checkPrefix, String cleanedQuery) {
    // The keyword must start the text or follow whitespace and must be followed by whitespace. An
    // optional backtick is dropped and word characters and dots are captured, so "DELETE FROM
    // `db.t` USING x" gives db.t. The first match wins.
    Pattern p =  Pattern.compile("(?:^|\\s+)"+checkPrefix+"\\s+`?([\\w.]+)`?.*?", Pattern.CASE_INSENSITIVE);
    Matcher matcher = p.matcher(cleanedQuery);
    if (matcher.find()) {
      return matcher.group(1);
    } else {
      return null;
    }
  }

  private String removeParenthesized(String query) {
    Matcher matcher = PARENTHESIZED_ALIAS_PATTERN.matcher(query);
    return matcher.replaceAll("");
  }

}
