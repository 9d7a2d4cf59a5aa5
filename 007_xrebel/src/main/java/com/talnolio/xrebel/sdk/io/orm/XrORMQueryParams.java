/*
 * Holds the parameters bound to an ORM query: positional values, named values and named lists,
 * each stored as value/id pairs. The same object also acts as the value provider for positional
 * placeholders.
 */
package com.talnolio.xrebel.sdk.io.orm;

import com.talnolio.xrebel.sql.parsing.ParameterValueProvider;
import com.talnolio.xrebel.util.tuple.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class XrORMQueryParams implements ParameterValueProvider {

  public final List<Pair<Object, Object>>        values;
  public final Map<String, Pair<Object, Object>> namedValues;
  public final Map<String, List<Pair<Object, Object>>>   namedListValues;

  public XrORMQueryParams(final List<Pair<Object, Object>> values, final Map<String, Pair<Object, Object>> namedValues,
                          final Map<String, List<Pair<Object, Object>>> namedListValues) {
    this.values = values;
    this.namedValues = namedValues;
    this.namedListValues = namedListValues;
  }

  @Override
  public List<String> getParamValues(final int occurrences) {
    List<String> paramValueList = new ArrayList<String>(occurrences);
    if (values != null) {
      // Backwards iteration
      for (int i = occurrences - 1; i >= 0; --i) {
        Pair<Object, Object> pair = values.size() > i ? values.get(i) : null;
        if (pair != null) {
          paramValueList.add(ORMInfoBuilder.convertToString(pair.left, pair.right));
        } else {
          paramValueList.add("null");
        }
      }
    }
    return paramValueList;
  }

  @Override
  public boolean surroundWithMarks() {
    return true;
  }
}
