/*
 * Filters class names against glob patterns, passing both the patterns and each tested name
 * through ClassNames.normalize so they are compared in one form. A default filter covers the
 * agent's own packages.
 */
package com.talnolio.xrebel.util.filters;

import com.talnolio.xrebel.ArrayListFactory;
import com.talnolio.xrebel.ClassNames;
import com.talnolio.xrebel.ListUtil;

import java.util.List;

public class ClassNameFilter extends NameFilter {

    public static final List<String> DEFAULT_PATTERNS = ListUtil.of(
            "com.talnolio.xrebel.*",
            "com.talnolio.jrebel.*",
            "org.zeroturnaround.jrebel.*",
            "com.talnolio.jrebelbase.*",
            "com.talnolio.javarebel.*",
            "org.zeroturnaround.javarebel.*",
            "com.talnolio.reload.*",
            "com.talnolio.xhub.agent.*"
    );

    /**
     * Built during class initialization from DEFAULT_PATTERNS, which must therefore be declared
     * above it.
     */
    public static final ClassNameFilter DEFAULT = new ClassNameFilter(DEFAULT_PATTERNS);

    public ClassNameFilter(List<String> something) {
        super(ClassNames.normalize(something));
    }

    /**
     * Merges any number of pattern lists into one filter; null lists are skipped, and the raw List
     * type means elements are not checked as strings.
     */
    public static ClassNameFilter combine(List... patternLists) {
        List<String> all = ArrayListFactory.create();

        for (List patternList : patternLists) {
            if (patternList != null)
                all.addAll(patternList);
        }

        return new ClassNameFilter(all);
    }

    /**
     * The name goes through the same normalize call as the patterns did in the constructor.
     */
    @Override
    public boolean matches(String typeName) {
        return super.matches(ClassNames.normalize(typeName));
    }

}
