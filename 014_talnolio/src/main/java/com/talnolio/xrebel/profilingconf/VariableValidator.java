/*
 * Checks variable references of the form ${name} in a string and returns error messages, not the
 * variable names; an empty list means no problem was found.
 */
package com.talnolio.xrebel.profilingconf;

import com.talnolio.xrebel.SetFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VariableValidator {

    /**
     * The reluctant group stops at the first closing brace, so "${a}${b}" yields "a" and "b".
     */
    public static final Pattern VARIABLE_PATTERN = Pattern.compile("\\$\\{(.*?)\\}");

    private static final Set<String> VALID_NAMES = SetFactory.setOf(new String[] { "url", "httpmethod", "package", "class", "method" });

    public static List<String> extractVariables(String str) {
        List<String> errors = new ArrayList<String>();
        int lastUnclosedPatternIndex = findUnclosedPatternIndex(str);
        if (lastUnclosedPatternIndex > -1) {
            errors.add("Unclosed variable pattern " + str.substring(lastUnclosedPatternIndex));
        }
        Matcher m = VARIABLE_PATTERN.matcher(str);
        while (m.find()) {
            String group = m.group(1);
            String error = validateReference(group);
            if (error != null) {
                errors.add(error);
            }
        }
        return errors;
    }

    /**
     * Returns the index of the '$' of the last "${" not followed by a '}', or -1; for "a${b" the
     * '{' sits at 2, so it returns 1 and the error shows "${b".
     */
    private static int findUnclosedPatternIndex(String str) {
        char previous = 0;
        int patternIndex = 0;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (previous == '$' && c == '{') {
                patternIndex = i;
            } else if (c == '}') {
                // Any '}', even one without an opening, clears the pending opening.
                patternIndex = 0;
            }
            previous = c;
        }
        return patternIndex - 1;
    }

    private static String validateReference(String group) {
        // Lower-casing with a fixed locale makes names case-insensitive regardless of the platform
        // locale.
        String lc = group.toLowerCase(Locale.ENGLISH);
        if (lc.contains(":")) {
            if (!lc.startsWith("requestheader:") && !lc.startsWith("responseheader:") && !lc.startsWith("queryparameter")) {
                // The error names only the part before the first colon, so "${Cookie:x}" gives
                // "Unresolved variable reference: cookie:*".
                return "Unresolved variable reference: " + lc.split(":")[0] + ":*";
            }
        } else if (!VALID_NAMES.contains(lc)) {
            return "Unresolved variable reference: " + group;
        }
        return null;
    }

}
