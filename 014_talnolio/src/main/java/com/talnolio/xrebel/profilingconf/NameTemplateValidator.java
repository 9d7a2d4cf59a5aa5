/*
 * Checks a name template for two kinds of mistake and returns one message per problem, where an
 * empty list means no problem was found. The first kind is a "${" that no later "}" closes. The
 * second is a ${...} reference that is neither a known variable nor one of the allowed header or
 * parameter prefixes.
 */
package com.talnolio.xrebel.profilingconf;

import com.talnolio.xrebel.StringSets;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NameTemplateValidator {

  /**
   * The reluctant match makes "${a}-${b}" yield the names a and b rather than one span.
   */
  public static final Pattern VARIABLE_PATTERN = Pattern.compile("\\$\\{(.*?)\\}");
  private static final Set<String> KNOWN_VARIABLES = StringSets.of("url", "httpmethod", "package", "class", "method");

  public static List<String> validate(String str) {
    List<String> validationErrors = new ArrayList<String>();

    int unclosedVariableStartIndex = findUnclosedVariable(str);
    if (unclosedVariableStartIndex > -1) {
      validationErrors.add("Unclosed variable pattern " + str.substring(unclosedVariableStartIndex));
    }

    final Matcher m = VARIABLE_PATTERN.matcher(str);
    while (m.find()) {
      String validationError = checkVariableReference(m.group(1));
      if (validationError != null) {
        validationErrors.add(validationError);
      }
    }

    return validationErrors;
  }

  /**
   * Remembers the index of the '{' in the last "${" and forgets it at any later '}', then returns
   * the index of that '$', or -1 when nothing is open: "a${b" gives 1 and "${x}" gives -1.
   */
  private static int findUnclosedVariable(String str) {
    char prev = 0;
    int unclosedVariableStartIndex = 0;
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      if (prev == '$' && c == '{') {
        unclosedVariableStartIndex = i;
      } else if (c == '}') {
        unclosedVariableStartIndex = 0;
      }
      prev = c;
    }

    return unclosedVariableStartIndex - 1; // reduce -1 to remove the $ sign
  }

  private static String checkVariableReference(String variableReference) {
    // The lowercasing makes matching case-insensitive, so "${URL}" passes, and the fixed locale
    // keeps it independent of the default locale.
    String referenceName = variableReference.toLowerCase(Locale.ENGLISH);

    if (referenceName.contains(":")) {
      if (!(referenceName.startsWith("requestheader:") || referenceName.startsWith("responseheader:") || referenceName.startsWith("queryparameter"))) {
        // Only the text before the first colon is reported, lowercased, so "${Foo:bar}" gives
        // "foo:*".
        String reg = referenceName.split(":")[0] + ":*";
        return "Unresolved variable reference: " + reg;
      }
    } else {
      if (!KNOWN_VARIABLES.contains(referenceName)) {
        // The message keeps the reference as written, not lowercased.
        return "Unresolved variable reference: " + variableReference;
      }
    }

    return null;
  }

}
