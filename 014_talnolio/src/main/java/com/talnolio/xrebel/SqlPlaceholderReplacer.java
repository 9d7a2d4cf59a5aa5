package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Singleton
public class SqlPlaceholderReplacer {
  private static final Logger log = LoggerFactory.getLogger("SQL");
  private final DataObfuscator logObfuscator;

  @Inject
  public SqlPlaceholderReplacer(DataObfuscator logObfuscator) {
    this.logObfuscator = logObfuscator;
  }

  /**
   * Replaces any placeholders in the SQL string (SqlStatementInfo returned by log method)
   * with the corresponding parameter values (the order is assumed the same).
   * <p/>
   * Any of the param values can be null, which means that the parameter is not known.
   * <p/>
   * The result is the same SQL string with marked found parameters (denoted with {mark}VALUE{/mark} pair).
   */
  public String replacePlaceholders(String sql, String placeholder, ParamValueSource paramValueSource) {
    // Place the values in placeholders in new marks. Obtain the sql token list.

    Pattern p = Pattern.compile("'('|.*" + placeholder + "[^\\\\]')");
    Matcher m = p.matcher(sql);

    List<StringBuilder> sqlTokens   = new ArrayList<StringBuilder>();
    List<StringBuilder> tokens      = new ArrayList<StringBuilder>();
    int i = 0;
    while (m.find()) {
      int s = m.start();
      int e = m.end();
      // Text between matches becomes a replaceable sqlToken; matched literals go only to tokens.
      if (s > i) {
        StringBuilder token = new StringBuilder(sql.substring(i, s));
        tokens.add(token);
        sqlTokens.add(token);
      }
      StringBuilder token = new StringBuilder(sql.substring(s, e));
      tokens.add(token);
      i = e;
    }
    if (i < sql.length()) {
      StringBuilder token = new StringBuilder(sql.substring(i));
      tokens.add(token);
      sqlTokens.add(token);
    }

    log.trace("Tokenized sql '" + logObfuscator.obfuscateQuery(sql, "sql") + "' to " + tokens.size() + " tokens, including " + sqlTokens.size() + " sqlTokens.");

    // There is at least 1 token, so if there is no placeholder then also no replacing is needed.
    List<Placeholder> list = new ArrayList<Placeholder>();
    for (StringBuilder token : sqlTokens) {
      i = 0;
      int idx;
      while ((idx=token.indexOf(placeholder, i)) != -1) {
        // Advancing by one finds every occurrence, including overlapping ones, of a
        // multi-character placeholder.
        i=idx+1;
        log.trace("Adding placeholder at index "+idx+": token= '" + logObfuscator.obfuscate(token.toString(), "token") + "'");
        list.add(new Placeholder(idx, token));
      }
    }

    // Replace from the last placeholder backwards so earlier indexes stay valid.
    int l = placeholder.length();
    // Values are applied last-first, so the first value lands on the last placeholder; the order
    // is reversed.
    i = list.size()-1;
    for (String paramValue : paramValueSource.getParamValues(list.size())) {
      Placeholder ph = list.get(i--);
      if (paramValue == null) {
        // null means the original placeholder is preserved.
        paramValue = placeholder;
      } else if (paramValueSource.surroundWithMarks()) {
        paramValue = "{mark}"+paramValue+"{/mark}";
      }
      // Editing from the end keeps the stored indexes of earlier placeholders in the same builder
      // valid.
      ph.builder.replace(ph.index, ph.index+l, paramValue);
    }

    StringBuilder sb=new StringBuilder();
    // tokens shares builders with sqlTokens, so the replacements appear in the joined result.
    for (StringBuilder token : tokens) {
      sb.append(token.toString());
    }
    return sb.toString();
  }

}
