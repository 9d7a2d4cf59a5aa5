/*
 * Gathers key and value pairs in insertion order, skipping null values and empty text; each typed
 * overload turns its value into a string for the String overload, the only one that appends, and
 * build returns that list itself.
 */
package com.talnolio.xrebel.sdk.io.quartz;

import com.talnolio.xrebel.DateFormatter2;
import com.talnolio.xrebel.sdk.protocol.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ParamsBuilder {

  private final List<Pair> params = new ArrayList<Pair>(20);

  public List<Pair> build() {
    return params;
  }

  /**
   * Overloads are chosen by static type, so a Date or TimeZone typed as Object lands here and is
   * rendered by String.valueOf.
   */
  protected void addParameter(String key, Object value) {
    if (value != null) {
      addParameter(key, String.valueOf(value));
    }
  }

  protected void addParameter(String key, TimeZone value) {
    if (value != null) {
      addParameter(key, value.getID() + " (" + value.getDisplayName() + ")");
    }
  }
  
  protected void addParameter(String key, Date value) {
    if (value != null) {
      addParameter(key, DateFormatter2.format(value));
    }
  }

  protected void addParameter(String key, String value) {
    if ((value != null) && (value.length() > 0)) {
      params.add(new Pair(key, value));
    }
  }
}
