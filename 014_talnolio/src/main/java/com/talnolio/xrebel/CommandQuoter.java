package com.talnolio.xrebel;

class CommandQuoter {

  /**
   * Quote arguments for Microsoft Windows.
   *
   * @param args String[]
   */
  static String quoteWindowsArgs(String... args) {
    final StringBuilder buffer = new StringBuilder();
    for (String a : args) {
      buffer.append('"');
      int slashes = 0;
      for (int i = 0; i < a.length(); i++) {
        final char c = a.charAt(i);
        // Backslashes are literal unless they precede a quote, so the run before a quote is
        // doubled and one more escapes it. For example, a\" becomes a\\\".
        if (c == '"') { // double up all the immediately preceding slashes, and escape the double-quote
          for (int j = 0; j < slashes + 1; j++) {
            buffer.append('\\');
          }
        }
        if (c == '\\') { // keep a count of the contiguous number of slashes...
          slashes++;
        } else { // ...slashes, otherwise, reset the slash count
          slashes = 0;
        }
        buffer.append(c);
      }
      // Trailing backslashes are doubled so they do not escape the closing quote. For example,
      // dir\ becomes "dir\\".
      for (int j = 0; j < slashes; j++) {
        buffer.append('\\'); // because the next char will be a double-quote, double up on all slashes
      }
      buffer.append('"');
      // Each argument is followed by a space, including the last.
      buffer.append(' ');
    }
    return buffer.toString();
  }

  /**
   * Quote arguments for Unix-type operating systems (Linux, Mac OS X, *BSD, etc.).
   *
   * @param args String[]
   */
  static String quotePosixArgs(String... args) {
    final StringBuilder buffer = new StringBuilder();
    for (String a : args) {
      // Inside double quotes sh still treats \, ", $ and ` specially, so each is
      // backslash-escaped.
      buffer.append("\"").append(a.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`")).append("\" ");
    }
    return buffer.toString();
  }
}
