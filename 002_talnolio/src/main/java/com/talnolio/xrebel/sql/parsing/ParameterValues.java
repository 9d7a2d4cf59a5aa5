package com.talnolio.xrebel.sql.parsing;

import java.util.List;

/**
 * Provides values for the statement parameter placeholders.
 */
public interface ParameterValues {

    /**
     * @param minSize desired size of the list. If actual number of values collected by this instance is less than minSize
     *                the returned list can be null-padded.
     */
    List<String> getParamValues(int minSize);

    /**
     * When true, the fallback parser and the cached-parse path wrap non-null values in {mark}
     * tags.
     */
    boolean surroundWithMarks();
}
