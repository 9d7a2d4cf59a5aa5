/*
 * Models a server version as a prefix, numeric parts and a postfix, such as "jboss-7.1-GA". The
 * string constructor splits on hyphens and picks a layout by the number of parts, while parse
 * splits on dots and stops at the first non-number. compareVersion orders by prefix first, then by
 * numbers padded with zeros, then by postfix; compareTo and isNewerThan both go through it.
 */
package com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl;

import com.talnolio.xrebel.NullChecks;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** NB! Do not use "startsWith()" or any similar method to get version specific behaviour; versions can be N - N.nn - X.Y.Z.... */
public class ServerVersion implements Comparable {

  /** NB! Can be empty string. */
  private final String prefix;
  /**
   * Never null, though it may be empty.
   */
  private final int[] numbers;
  private final String postfix;
  /**
   * Set only by the no-arg constructor and for "unknown" or empty input, and the prefix is then
   * "UNKNOWN".
   */
  private final boolean unknown;

  /**
   * The nested class is a union of digits, '+' and '.', so a part matches only when it is made
   * wholly of those characters.
   */
  private static final Pattern VERSION_PATTERN = Pattern.compile("[[0-9]+\\.]+");

  public ServerVersion() {
    prefix = "UNKNOWN";
    numbers = new int[0];
    postfix = "";
    unknown = true;
  }

  public ServerVersion(String shortVersion) {
    // "unknown" in any case and the empty string both give an unknown version.
    if (!"unknown".equalsIgnoreCase(shortVersion) && !"".equals(shortVersion)) {
      String[] strings = shortVersion.split("\\-");
      // split drops trailing empty parts, so "-" gives zero parts.
      switch (strings.length) {
        case 0 : {
          this.prefix = "";
          this.numbers = new int[0];
          this.postfix = "";
          break;
        }
        // A single part is taken as numbers if it matches, so "7.0.1" gives [7,0,1]; otherwise the
        // whole part is the prefix.
        case 1: {
          if (VERSION_PATTERN.matcher(strings[0].trim()).matches()) {
            this.prefix = "";
            this.numbers = parseNumbers(strings[0].trim());
            this.postfix = "";
          } else {
            this.prefix = strings[0].trim();
            this.numbers = new int[0];
            this.postfix = "";
          }
          break;
        }
        // With two parts, numbers then postfix is tried first ("9.0-beta"), then prefix then
        // numbers ("jboss-7.1"), and otherwise prefix then postfix.
        case 2: {
          if (VERSION_PATTERN.matcher(strings[0].trim()).matches()) {
            this.prefix = "";
            this.numbers = parseNumbers(strings[0].trim());
            this.postfix = strings[1].trim();
          } else if (VERSION_PATTERN.matcher(strings[1].trim()).matches()) {
            this.prefix = strings[0].trim();
            this.numbers = parseNumbers(strings[1].trim());
            this.postfix = "";
          } else {
            this.prefix = strings[0].trim();
            this.numbers = new int[0];
            this.postfix = strings[1].trim();
          }
          break;
        }
        // Three parts are always read as prefix, numbers and postfix, so a middle part that is not
        // numeric makes parseNumbers throw.
        case 3:
          this.prefix = strings[0].trim();
          this.numbers = parseNumbers(strings[1].trim());
          this.postfix = strings[2].trim();
          break;
        default:
          throw new IllegalArgumentException("Must have only three parts - <prefix>-<n.u.m.b.e.r>-<postfix> [" + shortVersion + ']');
      }
      this.unknown = false;
    } else {
      this.prefix = "UNKNOWN";
      this.numbers = new int[0];
      this.postfix = "";
      this.unknown = true;
    }
  }

  /**
   * Splits on dots and trims each piece; any piece that is not an integer throws, and blank input
   * gives an empty array.
   */
  private static int[] parseNumbers(String versionNumbers) {
    if (versionNumbers != null && versionNumbers.trim().length() != 0) {
      String[] numbers = versionNumbers.split("\\.");
      int[] result = new int[numbers.length];
      int i = 0;
      for (String number : numbers) {
        try {
          result[i++] = Integer.parseInt(number.trim());
        } catch (NumberFormatException e) {
          throw new RuntimeException("Can't decode version number [" + versionNumbers + ']');
        }
      }
      return result;
    } else {
      return new int[0];
    }
  }

  public ServerVersion(String prefix, int[] numbers, String postfix) {
    this.prefix = prefix != null ? prefix : "";
    // The array is copied so the caller can reuse it, and null arguments become empty values.
    this.numbers = numbers != null ? numbers.clone() : new int[0];
    this.postfix = postfix != null ? postfix : "";
    this.unknown = false;
  }

  /**
   * Even though this parser is sophisticated enough to work in most scenarios out there, you
   * should consider creating a server-specific version parser instead.
   * 
   * @return ServerVersion object.
   */
  public static ServerVersion parse(String stringOfVersion) {
    NullChecks.requireNonNull(stringOfVersion);
    List<Integer> numbers = new ArrayList<>();
    String postfix = null;
    // Collects leading integer pieces and keeps the first non-integer piece as the postfix,
    // dropping the rest, so "8.5.x.1" gives [8,5] and "x".
    for (String piece : stringOfVersion.split("\\.")) {
      try {
        numbers.add(Integer.parseInt(piece.trim()));
      } catch (NumberFormatException e) {
        postfix = piece;
        break;
      }
    }
    int[] array = new int[numbers.size()];
    int i = 0;
    for (Integer number : numbers) {
      array[i++] = number;
    }

    // The null prefix becomes an empty string, as does the postfix when every piece was a number.
    return new ServerVersion(null, array, postfix);
  }

  public int[] getNumbers() {
    return numbers.clone();
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder(32);
    if (prefix != null && prefix.trim().length() > 0) {
      result.append(prefix);
    }
    if (numbers.length > 0) {
      // A hyphen follows the prefix only when there is one, so the output is "jboss-7.1-GA" or
      // just "7.1".
      if (result.length() > 0) {
        result.append('-');
      }
      result.append(numbersToString());
    }
    if (postfix != null && postfix.trim().length() > 0) {
      result.append('-').append(postfix);
    }
    return result.toString();
  }

  public String numbersToString() {
    if (numbers == null || numbers.length == 0) { return ""; }

    StringBuilder sb = new StringBuilder();
    boolean first = true;
    for (int number : numbers) {
      if (first) {
        first = false;
      } else {
        sb.append('.');
      }
      sb.append(number);
    }
    return sb.toString();
  }

  public int compareVersion(ServerVersion og) {
    // Versions with different prefixes are ordered alphabetically by prefix alone, without looking
    // at the numbers.
    if (prefix.equals(og.prefix)) {
      int a = 0; // Our number.
      int b = 0; // And their.
      int[] nums = og.numbers;
      // The shorter array counts as padded with zeros, so [7,1] equals [7,1,0] and the postfix
      // then decides.
      int len = Math.max(numbers.length, nums.length);
      // Compare by simple maths.

      for (int i = 0; i < len; i++) {
        a = (i < numbers.length ? numbers[i] : 0);
        b = (i < nums.length ? nums[i] : 0);
        if (a > b) {
          return 1;
        }
        if (a < b) {
          return -1;
        }
      }
      // the numbers were the same - compare by postfix.
      return postfix.compareTo(og.postfix);
    }
    // if the version are of different type, then the compare by alphabet
    return prefix.compareTo(og.prefix);
  }

  /** Returns {@code true} iff this version is newer than the given version. */
  public boolean isNewerThan(int... numbers) {
    if (numbers == null) {
      return false;
    }
    // Keeps this prefix and postfix so only the numbers decide: 7.1.2 against (7,1) compares with
    // 7.1.0 and returns true.
    return this.compareVersion(new ServerVersion(prefix, numbers, postfix)) > 0;
  }

  @Override
  public int compareTo(Object o) {
    return compareVersion((ServerVersion) o);
  }
}
