package com.talnolio.xrebel.util;

import com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils;
import com.talnolio.xrebel.util.tuple.Pair;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extracts additional path information from the original string which might or might not contain a valid path and/or query string as part of it.
 * for e.g. "/restService/authId/locations;ids=1;some_parameter=2" or "getLocation;ids=1;some_parameter=2"
 * Additional info starts at the first semicolon and its parameters are delimited with semicolons.
 */
public class ExtraPathInfoExtractor {
  
  private static final char PARAM_DELIMITOR = ';';
  
  /**
   * "/a/b;ids=1;x" gives requestUrl "/a/b", ids=[1], x=[""].
   */
  public static class ExtraPathParams {
    
    public final String requestUrl;
    public final Map<String, List<String>> parameters = new HashMap<String, List<String>>();
    
    /**
     * @param separatorIndex index of semicolon
     */
    public ExtraPathParams(String reqUrl, Map<String, List<String>> params, int separatorIndex) {
      // Parameters taken from the URL replace given entries with the same key. Each one holds a
      // single-value list.
      if (params != null) {
        this.parameters.putAll(params);
      }
      
      this.requestUrl = reqUrl.substring(0, separatorIndex);
      
      // A trailing semicolon leaves no parameter text, so only the URL is trimmed.
      int i = separatorIndex + 1;
      if (i < reqUrl.length()) {
        String queryString = reqUrl.substring(i);
        // Empty pieces between repeated semicolons are dropped.
        String[] paramComponents = StringUtils.split(queryString, PARAM_DELIMITOR);

        for (String component : paramComponents) {
          Pair<String, String> pair = parseKeyValuePair(component);
          this.parameters.put(pair.left, Arrays.asList(pair.right));
        }
      }
    }
    
    private static Pair<String, String> parseKeyValuePair(String paramStr) {
      // Only the first two parts are kept: "a=b=c" gives a=b. Leading '=' is skipped as an empty
      // token, so "=x" gives key "x" with an empty value.
      String[] parts = StringUtils.split(paramStr, '=');
      if (parts.length >= 2) {
        return Pair.of(parts[0], parts[1]);
      }
      return Pair.of(parts.length > 0 ? parts[0] : "", ""); // param with an empty value
      
    }
  }
  
  public static ExtraPathParams checkForExtraParams(String url, Map<String, List<String>> params) {
    int separatorIndex = url.indexOf(PARAM_DELIMITOR);
    // Returns null when the URL has no semicolon.
    if (separatorIndex > -1) {
      return new ExtraPathParams(url, params, separatorIndex);
    }
    return null;
  }
  
}
