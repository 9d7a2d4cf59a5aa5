package com.talnolio.xrebel.sql.analyzer;

import com.talnolio.xrebel.bundled.org.apache.commons.lang3.time.FastDateFormat;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.ListFactory;
import com.talnolio.xrebel.sql.JdbcDriverType;
import com.talnolio.xrebel.bundled.org.apache.commons.codec.binary.Hex;
import com.talnolio.xrebel.util.ReflectionHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stores specific prepared statement arguments so we can use them in the logging output.
 */

public class ParameterRecorder {
  private static final Logger log = LoggerFactory.getLogger("JDBC");

  public static final List<String> setMethodNames = Arrays.asList(
      "setBigDecimal",
      "setBoolean",
      "setByte",
      "setDouble",
      "setFloat",
      "setInt",
      "setLong",
      "setShort",
      "setRowId",
      "setDate",
      "setTime",
      "setTimestamp",
      "setNString",
      "setString",
      "setNull",
      "setObject",
      "setArray",
      "setBytes",
      "registerOutParameter",
      "setAsciiStream",
      "setBlob",
      "setCharacterStream",
      "setClob",
      "setNCharacterStream",
      "setNClob",
      "setRef",
      "setSQLXML");

  /**
   * These suffixes, taken from the setter name or an object's simple class name, are printed bare,
   * without quotes.
   */
  private static final List<String> numericTypeNames = Arrays.asList("Byte", "Short", "Int", "Integer", "Long", "Float", "Double",
      "BigDecimal", "Boolean", "RowId");

  public static final List<String> stringTypeNames = Arrays.asList("String", "NString", "UUID", "DateTime");
  public static final List<String> dateTypeNames = Arrays.asList("Date", "Time", "Timestamp");

  // Parameter indices sorted in reverse order
  private final Map<Integer, String> values = new TreeMap<Integer, String>(Collections.reverseOrder());

  public List<String> getValues() {
    List<String> list = ListFactory.newList();
    // This runs from the highest recorded index down to 1, and an index that was never set adds
    // null. The list comes out highest index first, and callers reverse it.
    int highest = values.isEmpty() ? 0 : Collections.max(values.keySet());
    for (int i = highest; i >= 1; i--) {
      list.add(values.get(i));
    }
    return list;
  }
  
  public void record(String methodName, Object[] args, JdbcDriverType databaseType) {
    // A call without an Integer index and a value still records something, always under index 1 as
    // "null".
    if (args.length < 2 || !(args[0] instanceof Integer)) {
      values.put(1, "null");
    } else {
      Integer index = (Integer) args[0];
      // An OUT parameter shows as "OUT <TYPENAME>" using the java.sql.Types name of its declared
      // type, not a value.
      if ("registerOutParameter".equals(methodName) && args[1] instanceof Integer) {
        Integer returnType = (Integer) args[1];
        setTypeNameWithArg(index, "OUT ", SqlTypeNames.nameOf(returnType));
        return;
      }
      
      if (setMethodNames.contains(methodName)) {
        // Only names in setMethodNames reach here, so the part after "set" picks the formatting,
        // for example "setTimestamp" gives "Timestamp".
        String type = methodName.substring(3); // strip the "set" prefix
        Object value = args[1];
        if (numericTypeNames.contains(type)) {
          setRawValue(index, value);
        } else if (stringTypeNames.contains(type)) {
          setQuotedValue(index, value);
        } else if (dateTypeNames.contains(type)) {
        	setDateLikeValue(index, value, databaseType, type);
        } else if ("Null".equals(type)) {
          setNullValue(index);
        } else if ("Bytes".equals(type)) {
          setBytesValue(index, value);
        } else if ("Object".equals(type)) {
          setObjectValue(index, value, databaseType);
        } else if ("Array".equals(type)) {
          setArrayValue(index, value, type);
        } else {
          setTypeName(index, type);
        }
      }
    }
  }

  private void setRawValue(Integer index, Object value) {
    values.put(index, String.valueOf(value));
  }

  private void setQuotedValue(Integer index, Object value) {
    values.put(index, "'" + value + "'");
  }

  /**
   * In order to generate a Date value that is cross DB compatible we will try to recognize which type of database is
   * used and use the proprietary way of generating a date from a string. Fallback to regular ANSI compatible date
   * notation.
   */
  private void setDateValue(Integer index, Object value, JdbcDriverType databaseType) {
    if (value == null) {
      setNullValue(index);
      return;
    }

    String date;
    if (value instanceof Date) {
      // Only the date part is formatted, so a time of day carried in the Date is dropped.
      date = FastDateFormat.getInstance("yyyy-MM-dd").format((Date) value); // Java date has time but this is date only value.
    } else {
      date = value.toString();
    }

    String user_defined_function;
    switch (databaseType) {
      case oracle:
      case postgresql:
        user_defined_function = "to_date('" + date + "', 'YYYY-MM-DD')";
        break;
      case ibm:
      case sqlite:
        user_defined_function = "date('" + date + "')";
        break;
      case msSql:
        user_defined_function = "convert(date, '" + date + "', 121)";
        break;
      case h2:
        // cast converts it to date/time since parsedatetime function is returning a DateTime
        user_defined_function = "cast(parsedatetime('" + date + "', 'yyyy-MM-dd') as date)";
        break;
      case mysql:
        user_defined_function = "str_to_date('" + date + "', '%Y-%m-%d')";
        break;
      case hsql:
        // cast converts it to date/time since to_timestamp function is returning a DateTime
        user_defined_function = "cast(to_timestamp('" + date + "', 'YYYY-MM-DD') as date)";
        break;
      default:
        user_defined_function = "'" + date + "'";
        break;
    }

    values.put(index, user_defined_function);
  }

  /**
   * In order to generate a Time value that is cross DB compatible we will try to recognize which type of database is
   * used and use the proprietary way of generating a time from a string. Fallback to regular ANSI compatible time
   * notation.
   */
  private void setTimeValue(Integer index, Object value, JdbcDriverType databaseType) {
    if (value == null) {
      setNullValue(index);
      return;
    }

    String time;
    if (value instanceof Date) {
      time = FastDateFormat.getInstance("HH:mm:ss").format((Date) value); // Java date has date and time but this is for time only
    } else {
      time = value.toString();
    }

    String user_defined_function;
    switch (databaseType) {
      case oracle:
        user_defined_function = "to_date('" + time + "', 'HH24:MI:SS')";
        break;
      case postgresql:
        user_defined_function = "to_timestamp('" + time + "', 'HH24:MI:SS')::time";
        break;
      case ibm:
      case sqlite:
        user_defined_function = "time('" + time + "')";
        break;
      case msSql:
        user_defined_function = "convert(time, '" + time + "', 108)";
        break;
      case h2:
        // cast converts it to date/time since parsedatetime function is returning a DateTime
        user_defined_function = "cast(parsedatetime('" + time + "', 'HH:mm:ss') as time)";
        break;
      case mysql:
        user_defined_function = "str_to_date('" + time + "', '%k:%i:%s')";
        break;
      case hsql:
        // cast converts it to date/time since to_timestamp function is returning a DateTime
        user_defined_function = "cast(to_timestamp('" + time + "', 'HH24:MI:SS') as time)";
        break;
      default:
        user_defined_function = "'" + time + "'";
        break;
    }
    values.put(index, user_defined_function);
  }


  /**
   * In order to generate a TimeStamp value that is cross DB compatible we will try to recognize which type of database
   * is used and use the proprietary way of generating a date from a string.
   */

  private void setTimestampValue(Integer index, Object value, JdbcDriverType databaseType) {
    if (value == null) {
      setNullValue(index);
      return;
    }

    String timestamp;
    if (value instanceof Date) {
      // Milliseconds are kept, so each database pattern below must accept three fractional digits.
      timestamp = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS").format((Date) value); // Java date has date and time but this is for timestamp only
    } else {
      timestamp = value.toString();
    }

    String user_defined_function;
    switch (databaseType) {
      case oracle:
        //FF3 gets milliseconds
        user_defined_function = "to_timestamp('" + timestamp + "', 'YYYY-MM-DD HH24:MI:SS.FF3')";
        break;
      case postgresql:
        user_defined_function = "to_timestamp('" + timestamp + "', 'YYYY-MM-DD HH24:MI:SS.MS')";
        break;
      case ibm:
        user_defined_function = "timestamp('" + timestamp + "')";
        break;
      case sqlite:
        user_defined_function = "strftime('%Y-%m-%d %H:%M:%f', '" + timestamp + "')";
        break;
      case msSql:
        user_defined_function = "convert(datetime, '" + timestamp + "', 121)";
        break;
      case h2:
        user_defined_function = "parsedatetime('" + timestamp + "', 'yyyy-MM-dd HH:mm:ss.SSS')";
        break;
      case mysql:
        // The %f directive is the microseconds.
        user_defined_function = "str_to_date('" + timestamp + "', '%Y-%m-%d %k:%i:%s.%f')";
        break;
      case hsql:
        user_defined_function = "to_timestamp('" + timestamp + "', 'YYYY-MM-DD HH24:MI:SS.FF')";
        break;
      default:
        user_defined_function = "'" + timestamp + "'";
        break;
    }
    
    values.put(index, user_defined_function);
  }

  private void setDateLikeValue(Integer index, Object value, JdbcDriverType databaseType, String type) {
			// Any type other than "Date" or "Timestamp" is formatted as a time. Callers only pass
			// names from dateTypeNames.
			if(type.equals("Date")) {
				setDateValue(index, value, databaseType);
			}
			else if(type.equals("Timestamp")) {
				setTimestampValue(index, value, databaseType);
			}
			else {
				setTimeValue(index, value, databaseType);	
			}
  }

  private void setNullValue(Integer index) {
    values.put(index, "null");
  }

  private void setObjectValue(Integer index, Object value, JdbcDriverType databaseType) {
    if (value == null) {
      setNullValue(index);
      return;
    }
    // The simple class name decides the format, so java.sql.Date and java.util.Date both map to
    // "Date", and java.sql.Timestamp to "Timestamp".
    String type = value.getClass().getSimpleName();
    if (stringTypeNames.contains(type)) {
      setQuotedValue(index, value);
    } else if (numericTypeNames.contains(type)) {
      setRawValue(index, value);
    } else if (dateTypeNames.contains(type)) {
    	setDateLikeValue(index, value, databaseType, type);
    } else if (value.getClass().isArray()) {
      setArrayValue(index, value, type);
    } else {
      setTypeName(index, type);
    }
  }

  private void setBytesValue(Integer index, Object value) {
    if (value == null) {
      setNullValue(index);
      return;
    }
    byte[] bytes = (byte[]) value;
    // Arrays longer than 20 bytes show only their length, for example "<Byte[64]>". Shorter ones
    // show as quoted hex.
    if (bytes.length > 20) {
      setTypeName(index, "Byte[" + bytes.length + "]");
    } else {
      setQuotedValue(index, Hex.encodeHexString(bytes));
    }
  }

  private void setArrayValue(Integer index, Object value, String type) {
    Object[] array = null;
    try {

      ReflectionHelper wrapped = new ReflectionHelper(value);
      // A java.sql.Array is unwrapped through getArray. A conversion failure is logged and then
      // falls back to the type name.
      if (wrapped.implementsInterface("java.sql.Array")) {
        array = (Object[]) wrapped.call("getArray");
      } else {
        // Is this a primitive array?
        if (value.getClass() != null && value.getClass().getComponentType() != null && value.getClass().getComponentType().isPrimitive()) {
          // Primitive arrays cannot be cast to Object[]. Only byte[] gets a value; the others show
          // only the type name.
          if (value instanceof byte[]) {
            setBytesValue(index, value);
          } else {
            setTypeName(index, type);
          }
          return;

        }
        array = (Object[]) value;
      }
    } catch (Exception e) {
      log.error("Failed to convert " + value + " to array", e);
    }

    if (array == null) {
      setTypeName(index, type);
      return;
    }

    String string = formatArray(array);

    values.put(index, string);
  }

  private String formatArray(Object[] arr) {
    String glue = "";
    StringBuilder builder = new StringBuilder("[");
    for (Object obj : arr) {
      builder.append(glue);
      glue = ", ";
      // Nested values use the same quoting rules as single parameters, for example {"x", 2, null}
      // gives "['x', 2, null]".
      builder.append(obj == null ? "null" : formatElement(obj));
    }
    builder.append("]");

    return builder.toString();
  }

  private String formatElement(Object obj) {
    if (obj == null) {
      return "null";
    }
    String type = obj.getClass().getSimpleName();
    if (stringTypeNames.contains(type)) {
      return "'" + obj.toString() + "'";
    } else if (numericTypeNames.contains(type)) {
      return String.valueOf(obj);
    } else {
      return obj.toString();
    }
  }

  private void setTypeName(Integer index, String type) {
    setTypeNameWithArg(index, "", type);
  }

  private void setTypeNameWithArg(Integer index, String prefix, String type) {
    // A type name shows in angle brackets, for example "<Blob>", which sets it apart from a
    // literal value in the logged SQL.
    setRawValue(index, prefix + "<" + type + ">");
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
