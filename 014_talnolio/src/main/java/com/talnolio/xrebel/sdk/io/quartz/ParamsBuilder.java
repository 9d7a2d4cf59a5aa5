package com.talnolio.xrebel.sdk.io.quartz;

import com.talnolio.xrebel.sdk.protocol.Pair;
import com.talnolio.xrebel.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * This is a base class for classes that help to build a list of parameters (key-value pairs).
 */
public class ParamsBuilder {

  /**
   * Insertion order is kept, and build hands out this same list, so parameters added after build
   * still show up in it.
   */
  private final List<Pair> params = new ArrayList<Pair>(20);

  /**
   * Returns the built list of parameters.
   */
  public List<Pair> build() {
    return params;
  }

  /**
   * Adds a parameter (key-value pair). The value is converted to a <code>String</code> and passed to
   * {@link #addParameter(String, String)}.
   *
   * @param name  parameter name
   * @param value parameter value
   */
  protected void addParameter(String name, Object value) {
    // A null value is dropped here; other values become strings and still pass the empty-string
    // check below.
    if (value != null) {
      addParameter(name, String.valueOf(value));
    }
  }

  /**
   * Adds time zone parameter.
   * <p/>
   * Parameter value contains both the time zone ID and time zone display name, e.g. "EST (Eastern Standard Time)".
   *
   * @param name     parameter name
   * @param timeZone time zone
   */
  protected void addParameter(String name, TimeZone timeZone) {
    if (timeZone != null) {
      // Example: a zone with ID "EST" gives "EST (Eastern Standard Time)", shown in the default
      // locale.
      addParameter(name, timeZone.getID() + " (" + timeZone.getDisplayName() + ")");
    }
  }

  /**
   * Adds date parameter.
   *
   * @param name parameter name
   * @param date parameter value
   */
  protected void addParameter(String name, Date date) {
    if (date != null) {
      addParameter(name, DateUtils.format(date));
    }
  }

  /**
   * Adds parameter (key-value pair). Adds only if the value is not <code>null</code> and it has non-zero length.
   *
   * @param name  parameter name
   * @param value parameter value
   */
  protected void addParameter(String name, String value) {
    // Only null and zero-length values are skipped; duplicate names are all kept, in order.
    if (value != null && value.length() > 0) {
      params.add(new Pair(name, value));
    }
  }

}
