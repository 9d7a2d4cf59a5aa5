/*
 * Supplies the text for one named collection parameter, giving the same rendered list for every
 * occurrence of its placeholder in a query.
 */
package com.talnolio.xrebel.sdk.io.orm;

import com.talnolio.xrebel.sql.parsing.ParameterValueProvider;
import com.talnolio.xrebel.util.tuple.Pair;

import java.util.ArrayList;
import java.util.List;

public class NamedListParameter implements ParameterValueProvider {

  private final List<Pair<Object, Object>> values;

  public NamedListParameter(List<Pair<Object, Object>> values) {
    this.values = values;
  }

  /**
   * Override getParamValues to have the list contain same String value for each occurence
   */
  @Override
  public List<String> getParamValues(int occurrences) {
    List<String> sameListValues = new ArrayList<String>(occurrences);
    // The list is rendered once and then repeated. A null or empty list becomes "[]", and
    // convertToString already wraps each element in {mark}...{/mark}.
    String strValue = ORMInfoBuilder.convertToString(values);
    for (int i = 0; i < occurrences; i++) {
      sameListValues.add(strValue);
    }
    return sameListValues;
  }

  @Override
  public boolean surroundWithMarks() {
    // Returns false, unlike the single-value providers; the list string already carries its own
    // per-element marks.
    return false;
  }
}
