package com.talnolio.xrebel;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * String helpers; most follow the null handling of the bundled commons-lang StringUtils.
 */
public final class StringUtils {

  private StringUtils() {
  }

  public static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }

  public static boolean isBlank(String s) {
    return com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils.isBlank(s);
  }

  /**
   * True when the string is non-empty and has only the digits 0 to 9.
   */
  public static boolean isDigits(String s) {
    if (isEmpty(s)) {
      return false;
    }
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // Only ASCII digits count. Other Unicode digits that Character.isDigit accepts make this
      // false.
      if (c < '0' || c > '9') {
        return false;
      }
    }
    return true;
  }

  public static String join(Object[] items, String separator) {
    return com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils.join(items, separator);
  }

  public static String join(Iterable<?> items, String separator) {
    return com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils.join(items, separator);
  }

  /**
   * Splits at each separator, dropping empty pieces; null for null.
   */
  public static String[] split(String s, char separator) {
    return com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils.split(s, separator);
  }

  /**
   * Splits at each of the separator characters, dropping empty pieces; null for null.
   */
  public static String[] split(String s, String separatorChars) {
    return com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils.split(s, separatorChars);
  }

  /**
   * The pieces between any of the delimiter characters, dropping empty pieces; null for null.
   */
  public static String[] splitTokens(String s, String delimiters) {
    if (s == null) {
      return null;
    }
    // Runs of delimiters count as one, so "a,,b" with "," gives [a, b]. An empty string gives an
    // empty array.
    StringTokenizer tokenizer = new StringTokenizer(s, delimiters);
    List<String> tokens = new ArrayList<String>();
    while (tokenizer.hasMoreTokens()) {
      tokens.add(tokenizer.nextToken());
    }
    return tokens.toArray(new String[tokens.size()]);
  }

  /**
   * Splits the text at each occurrence of the line separator, keeping empty lines.
   */
  public static String[] splitLines(String text, String lineSeparator) {
    // Example: "a\n\nb" with "\n" gives [a, "", b]. A null text gives null.
    return com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils.splitByWholeSeparatorPreserveAllTokens(text, lineSeparator);
  }

  /**
   * True when one of the value's tokens (separated by blanks, commas and quotes) equals the token,
   * ignoring case; false for a null value.
   */
  public static boolean containsToken(String value, String token) {
    // Only the value is split, so a token that contains a blank, comma or quote never matches.
    // Example: "gzip, Deflate" holds "deflate".
    String[] tokens = splitTokens(value, " \t,\"'");
    if (tokens == null) {
      return false;
    }
    for (String t : tokens) {
      // A null token never matches, since equalsIgnoreCase(null) is false.
      if (t.equalsIgnoreCase(token)) {
        return true;
      }
    }
    return false;
  }

  public static boolean containsIgnoreCase(String s, String searched) {
    return com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils.containsIgnoreCase(s, searched);
  }

  public static boolean startsWithAny(String s, String[] prefixes) {
    return com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils.startsWithAny(s, prefixes);
  }

  public static String replace(String s, String searched, String replacement) {
    return com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils.replace(s, searched, replacement);
  }

  public static String substringAfterLast(String s, String separator) {
    return com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils.substringAfterLast(s, separator);
  }

  /**
   * Cuts the string to at most maxWidth characters, ending it with "..." when it was longer.
   */
  public static String abbreviate(String s, int maxWidth) {
    // A maxWidth below 4 throws IllegalArgumentException, because "..." takes three of the
    // characters. Example: "abcdefg" with 6 gives "abc...".
    return com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils.abbreviate(s, maxWidth);
  }

  /**
   * Removes the given characters from both ends.
   */
  public static String stripChars(String s, String chars) {
    // A null chars strips whitespace instead.
    return com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils.strip(s, chars);
  }

  /**
   * Removes the given characters from both ends.
   */
  public static String trimChars(String s, String chars) {
    return stripChars(s, chars);
  }

  /**
   * The string without its whitespace, so that line breaks and blanks in pasted text are dropped.
   */
  public static String normalize(String s) {
    return com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils.deleteWhitespace(s);
  }

  /**
   * The Levenshtein distance: the fewest single-character insertions, deletions and
   * substitutions that turn one string into the other.
   */
  public static int editDistance(String a, String b) {
    // Only two rows of length b + 1 are kept, so memory grows with b alone. A null string throws.
    int[] previous = new int[b.length() + 1];
    int[] current = new int[b.length() + 1];
    for (int j = 0; j <= b.length(); j++) {
      // Row 0: turning the empty prefix of a into j characters of b takes j insertions.
      previous[j] = j;
    }
    for (int i = 1; i <= a.length(); i++) {
      current[0] = i;
      for (int j = 1; j <= b.length(); j++) {
        int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
        // Left + 1 is an insertion, up + 1 a deletion, and diagonal + cost a substitution or a
        // match.
        current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
      }
      // After the swap, previous holds the row just filled. The old row is reused and fully
      // overwritten on the next pass.
      int[] swap = previous;
      previous = current;
      current = swap;
    }
    // When a is empty this is b.length(). Example: "kitten" and "sitting" give 3.
    return previous[b.length()];
  }

  /**
   * The Levenshtein distance, as {@link #editDistance(String, String)}.
   */
  public static int levenshteinDistance(String a, String b) {
    return editDistance(a, b);
  }
}
