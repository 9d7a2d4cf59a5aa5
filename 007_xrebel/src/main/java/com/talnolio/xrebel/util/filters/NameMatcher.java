/*
 * Compiles glob patterns into two groups: plain prefixes, for patterns whose only star is the last
 * character, and anchored regular expressions for the rest. A name matches if it starts with any
 * prefix or fully matches any expression. Patterns that fail to compile are logged and skipped.
 */
package com.talnolio.xrebel.util.filters;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class NameMatcher<T> {

    /**
     * Failed patterns are reported here rather than thrown, so one bad entry does not stop the
     * others from loading.
     */
    private static Logger log = LoggerFactory.getLogger(NameMatcher.class.getName());

    private final Map<String, T> prefixValues = new HashMap<String, T>();
    private final Map<Pattern, T> patternValues = new HashMap<Pattern, T>();

    private final List<String> prefixes = new ArrayList<String>();
    private final List<Pattern> patterns = new ArrayList<Pattern>();

    public NameMatcher(Map<String, T> patterns) {
        for (Map.Entry<String, T> entry : patterns.entrySet()) {
            String pattern = entry.getKey();
            try {
                // True only when the first star is also the last character, so "com.a.*" becomes
                // prefix "com.a.", while "a*b*" goes to a regex. An empty pattern also passes this
                // test, since both sides are -1; substring(0, -1) then throws, and the catch below
                // logs and skips it.
                if (pattern.indexOf('*') == pattern.length() - 1) {
                    String prefix = pattern.substring(0, pattern.length() - 1);
                    prefixes.add(prefix);
                    prefixValues.put(prefix, entry.getValue());
                }
                else {
                    Pattern regexp = Pattern.compile(globToRegex(pattern));
                    this.patterns.add(regexp);
                    patternValues.put(regexp, entry.getValue());
                }
            } catch (Exception e) {
                log.error("Cannot compile as regexp: " + pattern + ": " + e);
            }
        }
    }

    /**
     * Duplicate patterns collapse into one HashMap key; values are null because only presence
     * matters.
     */
    public static NameMatcher<Void> fromList(List<String> patterns) {
        Map<String, Void> m = new HashMap<String,Void>();
        for (String pattern : patterns) {
            m.put(pattern, null);
        }
        return new NameMatcher<Void>(m);
    }

    /**
     * Literal text between stars is quoted, so dots and other regex characters match literally.
     * For "*foo*bar" the loop starts after the leading star and yields ".*\Qfoo\E.*\Qbar\E"; "a*b"
     * yields "^\Qa\E.*\Qb\E". A pattern with no star becomes an exact match once matches() anchors
     * it.
     */
    final static String globToRegex(String pattern) {
        StringBuilder regex = new StringBuilder();
        int previous = 0;

        if (pattern.startsWith("*")) {
            previous = 1;
            regex.append(".*");
        }
        else {
            regex.append("^");
        }

        int p = pattern.indexOf('*', previous);
        while (p > -1) {
            // Skips empty literals between adjacent stars, so "a**b" adds two ".*" and no empty
            // quote.
            if (previous < p) {
                regex.append(Pattern.quote(pattern.substring(previous, p)));
            }
            regex.append(".*");
            previous = p + 1;
            p = pattern.indexOf('*', previous);
        }

        if (previous < pattern.length()) {
            regex.append(Pattern.quote(pattern.substring(previous, pattern.length())));
        }

        return regex.toString();
    }

    /**
     * Prefixes are checked first because startsWith is cheaper than running a regex.
     */
    public boolean matches2(String name) {
        for (String prefix : prefixes) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }

        for (Pattern p : patterns) {
            if (p.matcher(name).matches()) {
                return true;
			}
        }

        return false;
    }
}
