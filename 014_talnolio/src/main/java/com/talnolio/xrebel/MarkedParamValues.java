/*
 * Supplies one description of an entity and its id, built once in the constructor, as the value
 * for every placeholder. surroundWithMarks is true, so SqlPlaceholderReplacer wraps each copy in
 * {mark}…{/mark}.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.orm.ORMInfoBuilder;

import java.util.ArrayList;
import java.util.List;

public class MarkedParamValues implements ParamValueSource {

  private final String paramValue;

  public MarkedParamValues(Object entity, Object entityId) {
    this.paramValue = ORMInfoBuilder.describeEntity(entity, entityId);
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
    return true;
  }

}
