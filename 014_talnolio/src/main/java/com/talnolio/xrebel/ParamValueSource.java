package com.talnolio.xrebel;

import java.util.List;

/**
 * Supplies one value per placeholder and says whether values get {mark} wrappers.
 */
public interface ParamValueSource {
  /**
   * Null means that the value is not clear.
   */
  List<String> getParamValues(int count);

  boolean surroundWithMarks();
}
