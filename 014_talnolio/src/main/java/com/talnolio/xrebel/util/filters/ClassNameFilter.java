/*
 * Filters class names against wildcard patterns, passing both the patterns and each queried name
 * through ClassNameUtils before matching them with RegexMatchingFilter. A shared instance holds a
 * fixed list of package patterns.
 */
package com.talnolio.xrebel.util.filters;

import com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils;
import com.talnolio.xrebel.ListFactory;
import com.talnolio.xrebel.ListFactory;
import com.talnolio.xrebel.util.ClassNameUtils;

import java.util.List;

public class ClassNameFilter extends RegexMatchingFilter {

  public static final List<String> ztInternalPackages = ListFactory.listOf(
    "com.talnolio.xrebel.*",
    "com.talnolio.jrebel.*",
    "org.zeroturnaround.jrebel.*",
    "com.talnolio.jrebelbase.*",
    "com.talnolio.javarebel.*",
    "org.zeroturnaround.javarebel.*",
    "com.talnolio.reload.*",
    "com.talnolio.xhub.agent.*",
    "org.zeroturnaround.bundled.*");

  public static final ClassNameFilter ztInternalBlacklist = new ClassNameFilter(ztInternalPackages);

  // Store for toString
  private final String filtered;

  public ClassNameFilter(List<String> filters) {
    super(ClassNameUtils.convertToInternalClassNames(filters));
    filtered = StringUtils.join(filters, '\n');
  }

  @Override
  public String toString() {
    return "ClassNameFilter{" + "\n" + filtered + "\n}";
  }

  /**
   * Concatenates the lists in argument order and skips null ones; duplicates are kept here but
   * collapse when the pattern map is built.
   */
  public static ClassNameFilter combine(List... filters) {
    List newFilters = ListFactory.newArrayList();

    for (List filter : filters) {
      if (filter != null)
        newFilters.addAll(filter);
    }

    return new ClassNameFilter(newFilters);
  }

  @Override
  public boolean matches(String className) {
    // Converts the queried name as well, so that it is compared in the same form as the converted
    // patterns.
    return super.matches(ClassNameUtils.convertToInternalClassname(className));
  }

}
