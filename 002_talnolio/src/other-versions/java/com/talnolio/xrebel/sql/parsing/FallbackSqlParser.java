/*
 * Substitutes parameter values into SQL text by plain string scanning, for when the structured
 * parse fails. parseWithPlaceholder splits the SQL into literal and non-literal tokens and records
 * placeholder positions only in the non-literal ones. It then edits those StringBuilders in place
 * and joins every token back in order. The same builder objects sit in both lists, which is why
 * edits made through sqlTokens appear in the joined result.
 */
package com.talnolio.xrebel.sql.parsing;

import com.talnolio.xrebel.Obfuscator;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parse sql using java {@link #parse(String sql, ParameterValues)} method that should be detail enough
 * to spot string literals that may contain the same placeholder text.
 */
@Singleton
public class FallbackSqlParser {

    private static final Logger LOGGER = LoggerFactory.getLogger("SQL");

    private final Obfuscator sqlFormatter;

    @Inject
    public FallbackSqlParser(Obfuscator sqlFormatter) {
        this.sqlFormatter = sqlFormatter;
    }

    public String parse(String sql, ParameterValues paramValues) {
        return parseWithPlaceholder(sql, "?", paramValues);
    }

    public String parseWithPlaceholder(String sql, String placeholder, ParameterValues paramValues) {
        // Find all string literals
        Pattern stringLiterals = Pattern.compile("'('|.*" + placeholder + "[^\\\\]')");
        Matcher matcher = stringLiterals.matcher(sql);
        java.util.List<StringBuilder> tokens = new java.util.ArrayList<StringBuilder>();
        java.util.List<StringBuilder> sqlTokens = new java.util.ArrayList<StringBuilder>();
        int lastEnd = 0;
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            if (start > lastEnd) {
                StringBuilder sqlToken = new StringBuilder(sql.substring(lastEnd, start));
                tokens.add(sqlToken);
                sqlTokens.add(sqlToken);
            }
            // Literal tokens are kept out of sqlTokens, so placeholder text inside a literal is
            // never replaced.
            StringBuilder stringToken = new StringBuilder(sql.substring(start, end));
            tokens.add(stringToken);
            lastEnd = end;
        }
        if (lastEnd < sql.length()) {
            StringBuilder sqlToken = new StringBuilder(sql.substring(lastEnd));
            tokens.add(sqlToken);
            sqlTokens.add(sqlToken);
        }

        LOGGER.trace(
                "Tokenized sql '" + sqlFormatter.obfuscate(sql, "sql") + "' to " + tokens.size() +
                        " tokens, including " + sqlTokens.size() + " sqlTokens.");

        // Find positions for all placeholders within sqlTokens.
        java.util.List<Placeholder> placeholders = new java.util.ArrayList<Placeholder>();
        for (StringBuilder token: sqlTokens) {
            int placeholderIndex = 0;
            while ((placeholderIndex = token.indexOf(placeholder, placeholderIndex)) != -1) {
                // The post-increment moves the search one character on, so each occurrence is
                // recorded once, by its offset inside this token.
                int placeholderStart = placeholderIndex++;
                LOGGER.trace(
                        "Adding placeholder at index " + placeholderStart + ": token= '" +
                                sqlFormatter.obfuscatePart(token.toString(), "token") + "'");
                placeholders.add(new Placeholder(placeholderStart, token));
            }
        }

        // Values are applied from the last placeholder back to the first, so a replacement of a
        // different length never shifts an offset still to be used in the same token. The first
        // value in the list lands in the last placeholder. The list must not hold more values than
        // there are placeholders, since i would then drop below zero.
        int i = placeholders.size() - 1;
        int prevLength = placeholder.length();
        for (String paramValue: paramValues.getParamValues(placeholders.size())) {
            Placeholder p = placeholders.get(i--);
            // A null value leaves the placeholder text as it was.
            if (paramValue == null) {
                paramValue = placeholder;
            } else if (paramValues.surroundWithMarks()) {
                paramValue = "{mark}" + paramValue + "{/mark}";
            }
            p.token.replace(p.index, p.index + prevLength, paramValue);
        }

        StringBuilder result = new StringBuilder(); // faster than StringBuffer.
        for (StringBuilder token: tokens) {
            result.append(token.toString());
        }
        return result.toString();
    }
}
