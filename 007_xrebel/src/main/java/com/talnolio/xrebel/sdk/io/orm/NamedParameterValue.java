/*
 * Supplies the text for one named query parameter, repeating the same rendering for every
 * occurrence of its placeholder.
 */
package com.talnolio.xrebel.sdk.io.orm;

import com.talnolio.xrebel.sql.parsing.ParameterValueProvider;

import java.util.ArrayList;
import java.util.List;

final class NamedParameterValue implements ParameterValueProvider {

  private final Object value;
  private final Object id;

  NamedParameterValue(Object value, Object id) {
    this.value = value;
    this.id = id;
  }

  /**
   * Override getParamValues to have the list contain same String value for each occurence
   */
  @Override
  public List<String> getParamValues(int occurrences) {
    List<String> sameListValues = new ArrayList<String>(occurrences);

    // With a non-null id the value renders as SimpleClassName{id=...} in place of itself. With a
    // null id only the value is rendered, and strings and dates are quoted.
    String strValue = ORMInfoBuilder.convertToString(value, id);
    for (int i = 0; i < occurrences; i++) {
      sameListValues.add(strValue);
    }

    return sameListValues;
  }

  @Override
  public boolean surroundWithMarks() {
    return true;
  }
}
