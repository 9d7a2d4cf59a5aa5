/*
 * Holds positional and named ORM query parameters, each stored as a pair, and turns the positional
 * ones into display strings through ORMInfoBuilder.describeEntity for a ParamValueSource caller.
 */
package com.talnolio.xrebel.orm.sdk;

import com.talnolio.xrebel.ParamValueSource;
import com.talnolio.xrebel.orm.ORMInfoBuilder;
import com.talnolio.xrebel.util.tuple.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class XrORMQueryParams implements ParamValueSource {
    public final List<Pair<Object, Object>> values;
    public final Map<String, Pair<Object, Object>> namedValues;
    public final Map<String, List<Pair<Object, Object>>> namedListValues;

    public XrORMQueryParams(List<Pair<Object, Object>> values, Map<String, Pair<Object, Object>> namedValues, Map<String, List<Pair<Object, Object>>> namedListValues) {
        this.values = values;
        this.namedValues = namedValues;
        this.namedListValues = namedListValues;
    }

    @Override
    public List<String> getParamValues(int count) {
        List paramValues = new ArrayList(count);

        // With no positional values, the result is empty whatever count is.
        if (values != null) {
            // Walks from the last requested index down to zero, so the list comes out in reverse
            // order: with count 3 and two values, it is "null", then values[1], then values[0].
            for (int i = count - 1; i >= 0; i--) {
                Pair pair = values.size() > i ? values.get(i) : null;
                if (pair != null) {
                    paramValues.add(ORMInfoBuilder.describeEntity(pair.left, pair.right));
                } else {
                    paramValues.add("null");
                }
            }
        }

        return paramValues;
    }

    @Override
    public boolean surroundWithMarks() {
        return true;
    }
}
