/*
 * Records the values bound to a JDBC prepared statement's parameters as SQL literal text.
 * bindParameter receives an intercepted setter name and its arguments and picks a rendering from
 * the setter suffix. setObject-style calls pick the rendering from the value's runtime class
 * instead. Each result is stored per parameter index in one map. Dates, times and timestamps
 * become conversion expressions chosen by JdbcDriverType. getParamValues later reads the stored
 * texts back by index through the ParameterValueProvider interface.
 */
package com.talnolio.xrebel.analyzer;

import com.talnolio.xrebel.DateFormatter;
import com.talnolio.xrebel.sql.JdbcDriverType;
import com.talnolio.xrebel.sql.parsing.ParameterValueProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ParamBinder implements ParameterValueProvider {
  /**
   * Only calls whose method name appears here are recorded by bindParameter; any other name routed
   * through it is ignored.
   */
  private static final List<String> setterNames = Arrays.asList("setBigDecimal", "setBoolean", "setByte",
          "setDouble", "setFloat", "setInt", "setLong", "setShort", "setRowId",
          "setDate", "setTime", "setTimestamp",
          "setNString", "setString", "setNull", "setObject", "setBytes", "setArray",
          "setAsciiStream", "setBlob", "setCharacterStream", "setClob", "setNCharacterStream", "setNClob",
          "setRef", "setSQLXML");

  /**
   * Matched both against setter suffixes (setInt gives "Int") and against runtime simple class
   * names in setObjectTyped (an Integer value gives "Integer"); matches are stored unquoted.
   */
  private static final List<String> typeSuffixes = Arrays.asList("Byte", "Short", "Int", "Integer",
          "Long", "Float", "Double", "BigDecimal", "Boolean", "RowId");

  /**
   * Values of these kinds are rendered in single quotes; UUID and DateTime can only match through
   * setObjectTyped's class-name check, since no listed setter ends with them.
   */
  public static final List<String> stringTypes = Arrays.asList("String", "NString", "UUID", "DateTime");

  public static final List<String> dateTypes = Arrays.asList("Date", "Time", "Timestamp");

  /**
   * Keyed by the 1-based parameter index, so rebinding an index overwrites its text; the reversed
   * comparator makes toString list the highest index first.
   */
  private final Map<Integer, String> values = new TreeMap<Integer, String>( Collections.reverseOrder() );

  public ParamBinder() {}

  /**
   * Snapshots the rendered texts so later bindParameter calls on the source binder leave this copy
   * unchanged.
   */
  public ParamBinder(ParamBinder binder) {
    values.putAll(binder.values);
  }

  @Override
  public List<String> getParamValues(int paramCount) {
    List<String> paramValues = new ArrayList<String>(paramCount);
    for (int key = paramCount; key >= 1; key--) {
      paramValues.add(values.get(key));
    }
    return paramValues;
  }

  /**
   * m is the intercepted method name; only index-based calls (first argument an Integer) are
   * handled, with params[1] as the value. The text after "set" picks the rendering, e.g.
   * setTimestamp gives "Timestamp"; listed setters without a rule of their own, such as setBlob,
   * store the marker <Blob>.
   */
  public void bindParameter(String m, Object[] params, JdbcDriverType dbType) {
    if (setterNames.contains(m) && params[0] instanceof Integer) {
      String type = m.substring(3);
      Integer key = (Integer) params[0];
      Object value = params[1];
      if (typeSuffixes.contains(type)) {
        setPlain(key, value);
      } else if (stringTypes.contains(type)) {
        setQuoted(key, value);
      } else if (dateTypes.contains(type)) {
        setDateOrTime(key, value, dbType, type);
      } else if ("Null".equals(type)) {
        setNull(key);
      } else if ("Bytes".equals(type)) {
        setBytes(key, value);
      } else if ("Object".equals(type)) {
        setObjectTyped(key, value, dbType);
      } else {
        setTypeMarker(key, type);
      }
    }
  }

  @Override
  public boolean surroundWithMarks() {
    return true;
  }

  private void setPlain(Integer key, Object val) {
    // String.valueOf turns a null value into the unquoted text null.
    values.put(key, String.valueOf(val));
  }

  private void setQuoted(Integer key, Object val) {
    values.put(key, "'" + val + "'");
  }

  /**
   * A java.util.Date, including its java.sql subclasses, is formatted as yyyy-MM-dd; any other
   * object uses its toString as given. The text is then wrapped in the dialect's conversion call,
   * or just quoted for drivers not listed. dbType must be non-null, since switching on a null enum
   * throws NullPointerException.
   */
  private void setDate(Integer key, Object val, JdbcDriverType dbType) {
    if (val == null) {
      setNull(key);
      return;
    }

    String sqlVal;
    if (val instanceof Date) {
      sqlVal = DateFormatter.forPattern("yyyy-MM-dd").format((Date)val);
    } else {
      sqlVal = val.toString();
    }

    switch (dbType) {
      case oracle:
      case postgresql:
        sqlVal = "to_date('" + sqlVal + "', 'YYYY-MM-DD')";
        break;
      case ibm:
      case sqlite:
        sqlVal = "date('" + sqlVal + "')";
        break;
      case msSql:
        sqlVal = "convert(date, '" + sqlVal + "', 121)";
        break;
      case h2:
        sqlVal = "cast(parsedatetime('" + sqlVal + "', 'yyyy-MM-dd') as date)";
        break;
      case mysql:
        sqlVal = ("str_to_date('" + sqlVal + "', '%Y-%m-%d')");
        break;
      case hsql:
        sqlVal = "cast(to_timestamp('" + sqlVal + "', 'YYYY-MM-DD') as date)";
        break;
      default:
        sqlVal = "'" + sqlVal + "'";
        break;
    }

    values.put(key, sqlVal);
  }

  /**
   * Same scheme as setDate with an HH:mm:ss pattern, so any date part of a Date value is dropped.
   */
  private void setTime(Integer key, Object val, JdbcDriverType dbType) {
    if (val == null) {
      setNull(key);
      return;
    }

    String sqlVal;
    if (val instanceof Date) {
      sqlVal = DateFormatter.forPattern("HH:mm:ss").format((Date)val);
    } else {
      sqlVal = val.toString();
    }

    switch (dbType) {
      case oracle:
        sqlVal = "to_date('" + sqlVal + "', 'HH24:MI:SS')";
        break;
      case postgresql:
        sqlVal = "to_timestamp('" + sqlVal + "', 'HH24:MI:SS')::time";
        break;
      case ibm:
      case sqlite:
        sqlVal = "time('" + sqlVal + "')";
        break;
      case msSql:
        sqlVal = "convert(time, '" + sqlVal + "', 108)";
        break;
      case h2:
        sqlVal = "cast(parsedatetime('" + sqlVal + "', 'HH:mm:ss') as time)";
        break;
      case mysql:
        sqlVal = "str_to_date('" + sqlVal + "', '%k:%i:%s')";
        break;
      case hsql:
        sqlVal = "cast(to_timestamp('" + sqlVal + "', 'HH24:MI:SS') as time)";
        break;
      default:
        sqlVal = "'" + sqlVal + "'";
        break;
    }

    values.put(key, sqlVal);
  }

  /**
   * Same scheme with a yyyy-MM-dd HH:mm:ss.SSS pattern, so milliseconds are kept.
   */
  private void setTimestamp(Integer key, Object val, JdbcDriverType dbType) {
    if (val == null) {
      setNull(key);
      return;
    }

    String sqlVal;
    if (val instanceof Date) {
      sqlVal = DateFormatter.forPattern("yyyy-MM-dd HH:mm:ss.SSS").format((Date)val);
    } else {
      sqlVal = val.toString();
    }

    switch (dbType) {
      case oracle:
        sqlVal = "to_timestamp('" + sqlVal + "', 'YYYY-MM-DD HH24:MI:SS.FF3')";
        break;
      case postgresql:
        sqlVal = "to_timestamp('" + sqlVal + "', 'YYYY-MM-DD HH24:MI:SS.MS')";
        break;
      case ibm:
        sqlVal = "timestamp('" + sqlVal + "')";
        break;
      case sqlite:
        sqlVal = "strftime('%Y-%m-%d %H:%M:%f', '" + sqlVal + "')";
        break;
      case msSql:
        sqlVal = "convert(datetime, '" + sqlVal + "', 121)";
        break;
      case h2:
        sqlVal = "parsedatetime('" + sqlVal + "', 'yyyy-MM-dd HH:mm:ss.SSS')";
        break;
      case mysql:
        sqlVal = "str_to_date('" + sqlVal + "', '%Y-%m-%d %k:%i:%s.%f')";
        break;
      case hsql:
        sqlVal = "to_timestamp('" + sqlVal + "', 'YYYY-MM-DD HH24:MI:SS.FF')";
        break;
      default:
        sqlVal = "'" + sqlVal + "'";
        break;
    }

    values.put(key, sqlVal);
  }

  /**
   * Anything other than Date or Timestamp is treated as Time; callers only pass names taken from
   * dateTypes.
   */
  private void setDateOrTime(Integer key, Object val, JdbcDriverType dbType, String type) {
    if (type.equals("Date")) {
      setDate(key, val, dbType);
    } else if (type.equals("Timestamp")){
      setTimestamp(key, val, dbType);
    } else {
      setTime(key, val, dbType);
    }
  }

  private void setNull(Integer key) {
    // Stored unquoted, so the literal reads as SQL NULL rather than as a string.
    values.put(key, "null");
  }

  /**
   * Dispatches on the value's simple class name. A java.util.Date has simple name Date, so it is
   * rendered date-only. Array names such as String[] match no list, so object arrays are joined,
   * while primitive arrays such as int[] fail the Object[] cast and become <int[]>.
   */
  private void setObjectTyped(Integer key, Object val, JdbcDriverType dbType) {
    if (val == null) {
      setNull(key);
      return;
    }

    String type = val.getClass().getSimpleName();
    if (stringTypes.contains(type)) {
      setQuoted(key, val);
    } else if (typeSuffixes.contains(type)) {
      setPlain(key, val);
    } else if (dateTypes.contains(type)) {
      setDateOrTime(key, val, dbType, type);
    } else if (val.getClass().isArray()) {
      if (!trySetArray(key, val)) {
        setTypeMarker(key, type);
      }
    } else {
      setTypeMarker(key, type);
    }
  }

  private void setBytes(Integer key, Object val) {
    if (val == null) {
      setNull(key);
      return;
    }

    byte[] bytes = (byte[])val;
    // Up to 20 bytes are shown as quoted lowercase hex, e.g. {0x0A, 0xFF} gives '0aff'; 32 bytes
    // give the marker <Byte[32]>.
    if (bytes.length > 20) {
      setTypeMarker(key, "Byte" + "[" + bytes.length + "]");
    } else {
      setQuoted(key, com.talnolio.xrebel.bundled.org.apache.commons.codec.binary.Hex.encodeHexString(bytes));
    }
  }

  private boolean trySetArray(Integer key, Object val) {
    // Any exception from the cast or formatting is swallowed and reported as false, so the caller
    // falls back to a type marker.
    try {
      setArray(key, (Object[])val);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private void setArray(Integer key, Object[] val) {
    String joinedVal = joinValues(val);
    values.put(key, joinedVal);
  }

  private String joinValues(Object[] val) {
    // sep is empty for the first element only, so {"a", 1, null} gives ['a', 1, null].
    String sep = "";
    StringBuilder sb = new StringBuilder("[");
    for (Object v : val) {
      sb.append(sep);
      sep = ", ";
      sb.append(v == null ? "null" : formatValue(v));
    }
    sb.append("]");
    return sb.toString();
  }

  private String formatValue(Object val) {
    if (val == null) {
      return "null";
    }

    // Array elements get only quoting or plain text; date-like elements use toString with no
    // dialect wrapping.
    String type = val.getClass().getSimpleName();
    if (stringTypes.contains(type)) {
      return "'" + val.toString() + "'";
    } else if (typeSuffixes.contains(type)) {
      return String.valueOf(val);
    } else {
      return val.toString();
    }
  }

  private void setTypeMarker(Integer key, String type) {
    // Routed through setPlain, so the marker is stored unquoted, e.g. <Clob>.
    setPlain(key, "<" + type + ">");
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
