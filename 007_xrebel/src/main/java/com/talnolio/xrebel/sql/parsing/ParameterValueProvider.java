/*
 * Supplies bound parameter values and says whether to wrap them in mark tags.
 */
package com.talnolio.xrebel.sql.parsing;

import java.util.List;

public interface ParameterValueProvider {
  List<String> getParamValues(int count);

  boolean surroundWithMarks();
}
