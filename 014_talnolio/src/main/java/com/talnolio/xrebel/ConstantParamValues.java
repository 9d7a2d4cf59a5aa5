/*
 * Supplies a description of a list of entity pairs, built once in the constructor, as the value
 * for every requested placeholder. surroundWithMarks is false, so SqlPlaceholderReplacer inserts
 * that value without marks.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.orm.ORMInfoBuilder;
import com.talnolio.xrebel.util.tuple.Pair;

import java.util.ArrayList;
import java.util.List;

public class ConstantParamValues implements ParamValueSource {
  private final String paramValue;

  public ConstantParamValues(List<Pair<Object, Object>> values) {
    paramValue = ORMInfoBuilder.describeEntities(values);
  }

  @Override
  public List<String> getParamValues(int count) {
    List<String> values = new ArrayList<String>(count);
    for (int i = 0; i < count; i++) {
      values.add(paramValue);
    }
    return values;
  }

  @Override
  public boolean surroundWithMarks() {
    return false;
  }
}
