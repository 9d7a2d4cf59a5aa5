/*
 * Tests names against a list of glob patterns by delegating to a NameMatcher built once.
 */
package com.talnolio.xrebel.util.filters;

import java.util.List;

public class NameFilter {
    private final NameMatcher<Void> filter;
    
    public NameFilter(List<String> patterns) {
        filter = NameMatcher.fromList(patterns);
    }
    
    public boolean matches(String name) {
        return filter.matches2(name);
    }
    
}
