/*
 * Records the arguments given to JDBC parameter setters and renders each one as SQL text, keyed by
 * its 1-based parameter position. recordCall strips the "set" prefix from the method name to pick
 * a renderer and stores the text in one shared map, where a later call for the same position
 * replaces the earlier text. Numbers are written bare and strings quoted, dates and times get a
 * conversion call for the JdbcDriverType, short byte arrays are hex-encoded and arrays are listed
 * in brackets; other setter types become placeholders such as <Clob>.
 */
package com.talnolio.xrebel.sql.analyzer;

import com.talnolio.xrebel.ListFactory;
import com.talnolio.xrebel.bundled.org.apache.commons.codec.binary.Hex;
import com.talnolio.xrebel.bundled.org.apache.commons.lang3.time.FastDateFormat;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sql.JdbcDriverType;
import com.talnolio.xrebel.util.ReflectionHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BoundParameters {
  private static final Logger log = LoggerFactory.getLogger("JDBC");

  /**
   * Setter names recordCall renders; any other method name leaves the map unchanged.
   * registerOutParameter is handled before this check when its second argument is an Integer.
   */
  private static final List<String> setterNames = Arrays.asList(
      "setBigDecimal", "setBoolean", "setByte", "setDouble", "setFloat", "setInt", "setLong", "setShort", "setRowId",
      "setDate", "setTime", "setTimestamp",
      "setNString", "setString",
      "setNull", "setObject", "setArray", "setBytes", "registerOutParameter",
      "setAsciiStream", "setBlob", "setCharacterStream", "setClob", "setNCharacterStream", "setNClob", "setRef", "setSQLXML"
  );

  /**
   * Written without quotes; matched both against setter suffixes such as Int and against runtime
   * class simple names such as Integer, so both spellings are listed.
   */
  private static final List<String> numericTypeNames = Arrays.asList("Byte", "Short", "Int", "Integer", "Long", "Float", "Double",
      "BigDecimal", "Boolean", "RowId");
  public static final List<String> stringTypeNames = Arrays.asList("String", "NString", "UUID", "DateTime");
  public static final List<String> dateTypeNames = Arrays.asList("Date", "Time", "Timestamp");

  /**
   * Rendered text by parameter position. The reverse comparator only orders iteration and toString
   * from the highest position down; lookups by key are unaffected.
   */
  private final Map<Integer, String> values = new TreeMap<Integer, String>(Collections.<Integer>reverseOrder());

  public List<String> getValues() {
    List<String> strings = ListFactory.create();
    // Positions are read by number from the map size down to 1, so with positions 1 to 3 recorded
    // the list is [v3, v2, v1]; a position missing from that range adds null and keys above the
    // size are not read.
    for (int i = values.size(); i >= 1; i--)
      strings.add(values.get(i));
    return strings;
  }

  public void recordCall(String methodName, Object[] args, JdbcDriverType jdbcDriverType) {
    // A call without a position and a value records the text null at position 1, not at its own
    // position.
    if (args.length < 2 || !(args[0] instanceof Integer)) {
      values.put(1, "null");
      return;
    }
    Integer position = (Integer) args[0];
    // An OUT parameter carries a SQL type code instead of a value, so it is shown as OUT <type
    // name>.
    if ("registerOutParameter".equals(methodName) && (args[1] instanceof Integer)) {
      putTypedPlaceholder(position, "OUT ", SqlTypeNames.nameOf((Integer) args[1]));
    } else if (setterNames.contains(methodName)) {
      // strip the "set" prefix to get the type name
      String type = methodName.substring(3);
      Object second = args[1];
      // For example setLong(2, 5L) gives type Long and stores 5 at position 2, while setClob falls
      // through to the placeholder <Clob>.
      if (numericTypeNames.contains(type))
        putValue(position, second);
      else if (stringTypeNames.contains(type))
        putQuoted(position, second);
      else if (dateTypeNames.contains(type))
        putTemporal(position, second, jdbcDriverType, type);
      else if ("Null".equals(type))
        putNull(position);
      else if ("Bytes".equals(type))
        putBytes(position, second);
      else if ("Object".equals(type))
        putObject(position, second, jdbcDriverType);
      else if ("Array".equals(type))
        putArray(position, second, type);
      else
        putPlaceholder(position, type);
    }
  }

  private void putValue(Integer position, Object value) {
    values.put(position, String.valueOf(value));
  }

  private void putQuoted(Integer position, Object value) {
    // The value's text is used as is; a null value becomes the quoted text 'null'.
    values.put(position, "'" + value + "'");
  }

  private void putDate(Integer position, Object value, JdbcDriverType jdbcDriverType) {
    if (value == null) {
      putNull(position);
      return;
    }

    String date;
    // java.sql.Date, Time and Timestamp extend java.util.Date, so they take this branch and are
    // formatted in the JVM default time zone; any other object uses its toString.
    if (value instanceof Date)
      date = FastDateFormat.getInstance("yyyy-MM-dd").format((Date) value);
    else
      date = value.toString();

    String dateRepr;
    // Each driver gets its own call that parses the text back into a date, e.g. to_date('d',
    // 'YYYY-MM-DD') for Oracle; unlisted drivers get the bare quoted text.
    switch (jdbcDriverType) {
      case oracle:
      case postgresql:
        dateRepr = "to_date('" + date + "', 'YYYY-MM-DD')";
        break;
      case ibm:
      case sqlite:
        dateRepr = "date('" + date + "')";
        break;
      case msSql:
        dateRepr = "convert(date, '" + date + "', 121)";
        break;
      case h2:
        dateRepr = "cast(parsedatetime('" + date + "', 'yyyy-MM-dd') as date)";
        break;
      case mysql:
        dateRepr = "str_to_date('" + date + "', '%Y-%m-%d')";
        break;
      case hsql:
        dateRepr = "cast(to_timestamp('" + date + "', 'YYYY-MM-DD') as date)";
        break;
      default:
        dateRepr = "'" + date + "'";
    }
    values.put(position, dateRepr);
  }

  private void putTime(Integer position, Object value, JdbcDriverType jdbcDriverType) {
    if (value == null) {
      putNull(position);
      return;
    }

    String time;
    if (value instanceof Date)
      time = FastDateFormat.getInstance("HH:mm:ss").format((Date) value);
    else
      time = value.toString();

    String timeRepr;
    // Same scheme as putDate with HH:mm:ss formats; PostgreSQL parses a timestamp and casts it
    // with ::time.
    switch (jdbcDriverType) {
      case oracle:
        timeRepr = "to_date('" + time + "', 'HH24:MI:SS')";
        break;
      case postgresql:
        timeRepr = "to_timestamp('" + time + "', 'HH24:MI:SS')::time";
        break;
      case ibm:
      case sqlite:
        timeRepr = "time('" + time + "')";
        break;
      case msSql:
        timeRepr = "convert(time, '" + time + "', 108)";
        break;
      case h2:
        timeRepr = "cast(parsedatetime('" + time + "', 'HH:mm:ss') as time)";
        break;
      case mysql:
        timeRepr = "str_to_date('" + time + "', '%k:%i:%s')";
        break;
      case hsql:
        timeRepr = "cast(to_timestamp('" + time + "', 'HH24:MI:SS') as time)";
        break;
      default:
        timeRepr = "'" + time + "'";
    }
    values.put(position, timeRepr);
  }

  private void putTimestamp(Integer position, Object value, JdbcDriverType jdbcDriverType) {
    if (value == null) {
      putNull(position);
      return;
    }

    String ts;
    // The pattern carries milliseconds, which each driver format below reads as the fractional
    // part.
    if (value instanceof Date)
      ts = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS").format((Date) value);
    else
      ts = value.toString();

    String tsRepr;
    switch (jdbcDriverType) {
      case oracle:
        tsRepr = "to_timestamp('" + ts + "', 'YYYY-MM-DD HH24:MI:SS.FF3')";
        break;
      case postgresql:
        tsRepr = "to_timestamp('" + ts + "', 'YYYY-MM-DD HH24:MI:SS.MS')";
        break;
      case ibm:
        tsRepr = "timestamp('" + ts + "')";
        break;
      case sqlite:
        tsRepr = "strftime('%Y-%m-%d %H:%M:%f', '" + ts + "')";
        break;
      case msSql:
        tsRepr = "convert(datetime, '" + ts + "', 121)";
        break;
      case h2:
        tsRepr = "parsedatetime('" + ts + "', 'yyyy-MM-dd HH:mm:ss.SSS')";
        break;
      case mysql:
        tsRepr = "str_to_date('" + ts + "', '%Y-%m-%d %k:%i:%s.%f')";
        break;
      case hsql:
        tsRepr = "to_timestamp('" + ts + "', 'YYYY-MM-DD HH24:MI:SS.FF')";
        break;
      default:
        tsRepr = "'" + ts + "'";
    }
    values.put(position, tsRepr);
  }

  private void putTemporal(Integer position, Object value, JdbcDriverType jdbcDriverType, String type) {
    if (type.equals("Date"))
      putDate(position, value, jdbcDriverType);
    else if (type.equals("Timestamp"))
      putTimestamp(position, value, jdbcDriverType);
    else
      putTime(position, value, jdbcDriverType);
  }

  private void putNull(Integer position) {
    values.put(position, "null");
  }

  private void putObject(Integer position, Object value, JdbcDriverType jdbcDriverType) {
    if (value == null) {
      putNull(position);
      return;
    }
    // setObject names no type, so the runtime class simple name picks the renderer: an Integer is
    // written bare, a java.sql.Timestamp as a timestamp, an unknown class as <SimpleName>.
    String type = value.getClass().getSimpleName();
    if (stringTypeNames.contains(type))
      putQuoted(position, value);
    else if (numericTypeNames.contains(type))
      putValue(position, value);
    else if (dateTypeNames.contains(type))
      putTemporal(position, value, jdbcDriverType, type);
    else if (value.getClass().isArray())
      putArray(position, value, type);
    else
      putPlaceholder(position, type);
  }

  private void putBytes(Integer position, Object value) {
    if (value == null) {
      putNull(position);
      return;
    }
    byte[] bytes = (byte[]) value;
    // Over 20 bytes only the length is shown, e.g. <Byte[64]>; otherwise bytes 0x01, 0xAB become
    // '01ab'.
    if (bytes.length > 20)
      putPlaceholder(position, "Byte[" + bytes.length + "]");
    else
      putQuoted(position, Hex.encodeHexString(bytes));
  }

  private void putArray(Integer position, Object value, String type) {
    Object[] arr = null;
    try {
      ReflectionHelper helper = new ReflectionHelper(value);
      // A java.sql.Array is unwrapped through its getArray result, which must be an Object[]; a
      // failed cast or reflective call is logged and leaves arr null, giving a placeholder below.
      if (helper.implementsInterface("java.sql.Array")) {
        arr = (Object[]) helper.call("getArray");
      } else {
        // Primitive arrays cannot be cast to Object[], so byte[] goes to the hex renderer and the
        // rest to a placeholder.
        if (value.getClass() != null && value.getClass().getComponentType() != null && value.getClass().getComponentType().isPrimitive()) {
          if (value instanceof byte[])
            putBytes(position, value);
          else
            putPlaceholder(position, type);
          return;
        }
        arr = (Object[]) value;
      }
    } catch (Exception e) {
      log.error("Failed to convert " + value + " to array", e);
    }
    if (arr == null) {
      putPlaceholder(position, type);
      return;
    }
    String formattedArray = formatArray(arr);
    values.put(position, formattedArray);
  }

  private String formatArray(Object[] arr) {
    // The delimiter is empty only before the first element, so {"a", 2, null} becomes ['a', 2,
    // null].
    String delimiter = "";
    StringBuilder s = new StringBuilder("[");
    for (Object el : arr) {
      s.append(delimiter);
      delimiter = ", ";
      s.append(el == null ? "null" : formatElement(el));
    }
    s.append("]");
    return s.toString();
  }

  private String formatElement(Object el) {
    if (el == null) return "null";
    String type = el.getClass().getSimpleName();
    if (stringTypeNames.contains(type))
      return "'" + el.toString() + "'";
    if (numericTypeNames.contains(type))
      return String.valueOf(el);
    return el.toString();
  }

  private void putPlaceholder(Integer position, String type) {
    putTypedPlaceholder(position, "", type);
  }

  /**
   * kind is empty for ordinary placeholders and "OUT " for output parameters, giving <Clob> or OUT
   * <name>.
   */
  private void putTypedPlaceholder(Integer position, String kind, String type) {
    putValue(position, kind + "<" + type + ">");
  }

  @Override
  public String toString() {
    // Prints in descending position order, e.g. {2=5, 1='a'}.
    return values.toString();
  }
}
