package com.talnolio.agentupdate.subprocess;

/**
 * Quotes command-line arguments for the Windows command line and for POSIX shells.
 */
class CommandQuoting {

  /**
   * Wraps each argument in double quotes, escaping quotes and the backslashes preceding them.
   */
  static String quoteWindowsArgs(String... args) {
    StringBuilder builder = new StringBuilder();
    for (String s : args) {
      builder.append('"');
      int slashes = 0;
      for (int i = 0; i < s.length(); i++) {
        char c = s.charAt(i);
        if (c == '\"') {
          // A quote needs its preceding backslashes doubled plus one more, e.g. a\" becomes a\\\"
          // so the quote stays literal.
          for (int j = 0; j < slashes + 1; ++j) {
            builder.append('\\');
          }
        }
        if (c == '\\') {
          slashes++;
        } else {
          slashes = 0;
        }
        builder.append(c);
      }
      // Trailing backslashes are doubled before the closing quote, e.g. c:\dir\ becomes
      // "c:\dir\\", so the quote is not escaped.
      for (int i = 0; i < slashes; ++i) {
        builder.append('\\');
      }
      builder.append('"');
      // Every argument, including the last, is followed by a space.
      builder.append(' ');
    }
    return builder.toString();
  }

  /*
  Wraps each argument in double quotes, escaping the characters that stay special inside them.
   */
  static String quoteShellArgs(String... args) {
    StringBuilder builder = new StringBuilder();
    for (String s : args) {
      builder.append("\"")
          .append(s
              .replace("\\", "\\\\")
              .replace("\"", "\\\"")
              .replace("$", "\\$")
              .replace("`", "\\`"))
          .append("\" ");
    }
    return builder.toString();
  }
}
