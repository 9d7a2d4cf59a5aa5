/*
 * Substitutes template variables in entry point names with values from the call context: request
 * URL and method, entry point package, class and method, or the first value of a named request
 * header, response header or query parameter. Each failed or null lookup renders as an empty
 * string.
 */
package com.talnolio.xrebel.customprofiling.nametemplates;

import com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils;
import com.talnolio.xrebel.customprofiling.EntryPointCallContext;
import com.talnolio.xrebel.profilingconf.EntryPointName;
import com.talnolio.xrebel.profilingconf.VariableValidator;
import com.talnolio.xrebel.sdk.HttpRequestData;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

public class NameTemplateRenderer {
  /**
   * Renders the name including value placeholders.
   * 
   * If the name contains no "${" sequence, then it's returned without modifications.
   */
  public String renderEntryPointName(EntryPointName name, EntryPointCallContext callContext) {
    // Names without "${" skip the matcher entirely and are returned unchanged, including their
    // surrounding whitespace.
    if (name.name.contains("${")) {
      String pattern = renderTemplate(name.name, callContext);

      // if the name should be overridden, strip the entire
      // string, otherwise only strip right-side white-spaces
      if (name.override)
        return StringUtils.strip(pattern);
      else
        return StringUtils.stripEnd(pattern, null);
    } else
      return name.name;
  }
  
  public String renderTemplate(String template, EntryPointCallContext callContext) {
    StringBuffer result = new StringBuffer();
    // Group 1 of the shared validator pattern holds the variable name.
    Matcher m = VariableValidator.VARIABLE_PATTERN.matcher(template);

    // process variables within the name
    while (m.find()) {
      // appendReplacement treats '$' and '\' in the replacement as group references and escapes,
      // so the rendered value is quoted to be inserted literally.
      m.appendReplacement(result, Matcher.quoteReplacement(renderVariable(m.group(1), callContext)));
    }

    m.appendTail(result);
    return result.toString();
  }

  private String renderVariable(String name, EntryPointCallContext callContext) {
    String value;
    // Catches any Exception, so NameTemplateException for unknown names and runtime failures
    // during lookup both end here.
    try {
      value = resolveKnownVariable(name, callContext);
    } catch (Exception e) {
      // variables that cannot be resolved render as an empty string
      value = null;
    }

    // A null result, such as when the context has no request, also becomes an empty string.
    return value != null ? value : "";
  }

  private String resolveKnownVariable(String name, EntryPointCallContext callContext) throws NameTemplateException {
    // Lowercasing with Locale.ENGLISH makes "URL", "Url" and "url" match the same way whatever the
    // default locale.
    String lName = name.toLowerCase(Locale.ENGLISH);

    if ("url".equals(lName))
      return callContext.request == null ? null : callContext.request.url;

    if ("httpmethod".equals(lName))
      return callContext.request == null ? null : callContext.request.method;

    if ("package".equals(lName))
      return callContext.entryPoint == null ? null : getPackageName(callContext.entryPoint.className);

    if ("class".equals(lName))
      return callContext.entryPoint == null ? null : getSimpleClassName(callContext.entryPoint.className);

    if ("method".equals(lName))
      return callContext.entryPoint == null ? null : callContext.entryPoint.methodName;

    // Other names go on with their original case, because the part after the colon is used as a
    // map key as written.
    return resolvePrefixedVariable(name, callContext.request);
  }

  private String getSimpleClassName(String qualifiedClassName) {
    // Example: "com.a.Outer$Inner" gives "Outer.Inner"; with no dot, lastIndexOf returns -1, so
    // the whole name is kept.
    return qualifiedClassName.substring(qualifiedClassName.lastIndexOf('.') + 1).replace('$', '.');
  }

  private String getPackageName(String qualifiedClassName) {
    int lastDot = qualifiedClassName.lastIndexOf('.');
    // A class in the default package has no dot, so the package variable resolves to null and
    // renders empty.
    return lastDot > -1 ? qualifiedClassName.substring(0, lastDot) : null;
  }

  private String resolvePrefixedVariable(String name, HttpRequestData requestData) throws NameTemplateException {
    // The limit of 2 splits only at the first colon: "requestHeader:a:b" yields prefix
    // "requestHeader" and key "a:b".
    String[] parts = name.split("\\:", 2);
    if (parts.length == 2) {
      String prefix = parts[0], lName = parts[1];
      prefix = prefix.toLowerCase(Locale.ENGLISH);

      if ("requestheader".equals(prefix)) {
        return requestData == null ? null : firstValue(requestData.requestHeaders, lName);
      }

      if ("responseheader".equals(prefix)) {
        return requestData == null ? null : firstValue(requestData.responseHeaders, lName);
      }

      if ("queryparameter".equals(prefix)) {
        return requestData == null ? null : firstValue(requestData.parameters, lName);
      }

      // Unknown prefixes and names without a colon both throw, which renderVariable turns into an
      // empty value.
      throw new NameTemplateException("Unresolved variable reference: " + parts[0] + ":*");
    } else
      throw new NameTemplateException("Unresolved variable reference: " + name);
  }

  private String firstValue(Map<String, List<String>> map, String lName) {
    // A missing key or an empty value list both give null.
    List<String> values = map.get(lName);
    return values == null || values.isEmpty() ? null : values.get(0);
  }
}
