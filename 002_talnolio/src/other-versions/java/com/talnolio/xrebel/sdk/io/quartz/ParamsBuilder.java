/*
 * Collects name and value pairs for display. Each typed addParameter overload skips a null value
 * and turns any other into a string. It then passes that string to the String overload, which
 * appends it only when it is non-empty, and build hands back the accumulated list.
 */
package com.talnolio.xrebel.sdk.io.quartz;

import com.talnolio.xrebel.DateFormats;
import com.talnolio.xrebel.sdk.protocol.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
* A builder for parameters shown from Job and Trigger.
*/
public class ParamsBuilder {
  
  private final List<Pair> params = new ArrayList<>(20);
  
  public List<Pair> build() {
    // Returns the live list rather than a copy, so any later addParameter call still changes what
    // the caller holds.
    return params;
  }
  
  protected void addParameter(String name, Object param) {
    if(param != null) {
      addParameter(name, String.valueOf(param));
    }
  }
  
  protected void addParameter(String name, TimeZone tz) {
    if(tz != null) {
      addParameter(name, tz.getID() + " (" + tz.getDisplayName() + ")");
    }
  }
  
  protected void addParameter(String name, Date date) {
    if(date != null) {
      addParameter(name, DateFormats.format(date));
    }
  }
  
  protected void addParameter(String name, String param) {
    if(param != null && param.length() > 0) { // empty params are not registered
      params.add(new Pair(name, param));
    }
  }
}
