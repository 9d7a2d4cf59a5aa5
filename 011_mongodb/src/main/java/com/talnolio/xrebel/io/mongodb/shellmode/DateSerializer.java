/*
 * Writes a Date as Date(millis) using epoch milliseconds, so the epoch itself becomes Date(0).
 */
package com.talnolio.xrebel.io.mongodb.shellmode;

import com.mongodb.util.ObjectSerializer;

import java.util.Date;

public final class DateSerializer extends ShellModeSerializer {

  public DateSerializer(final ObjectSerializer underlying) {
    super(underlying, "Date");
  }

  @Override
  protected void serializeArgs(final Object obj, final StringBuilder buf) {
    underlying.serialize(((Date) obj).getTime(), buf);
  }

}
