package com.talnolio.xrebel.sql.parsing;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommentStripper {

  /**
   * Strips only leading comments, repeated; comments after the first SQL token stay. A "--" line
   * comment must end in a newline to match.
   */
  private static final Pattern COMMENT_PATTERN = Pattern.compile("^(\\s*--.*?[\\n\\r]+|\\s*\\/\\*[\\s\\S]*?\\*\\/)+");

  public static String stripComments(String queryString) {
    Matcher matcher = COMMENT_PATTERN.matcher(queryString);
    return matcher.replaceAll("").trim();
  }
}
