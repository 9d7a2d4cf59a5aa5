/*
 * Reads typed values from a property source, turning absent or unparsable strings into null or a
 * caller default. Integer and long reads first look for a decimal separator and floor such values.
 * Time reads combine millisecond and second keys, and booleans accept only a trimmed,
 * case-insensitive true. Invalid enum, decimal and double values are logged as warnings, while
 * invalid plain integers and longs fall back silently.
 */
package com.talnolio.xrebel.conf;

import com.talnolio.xrebel.sdk.logging.EarlyLogger;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Wrapper over a property source with typed accessors.
 */
public class PropertySourceReader {
  private static final EarlyLogger log = EarlyLogger.getInstance();
  private final PropertySource source;

  public PropertySourceReader(PropertySource source) {
    this.source = source;
  }

  /**
   * Fetches the value if exists or null otherwise.
   * @param name     property key
   * @return         property value
   */
  public String getProperty(String name) {
    return source.getProperty(name);
  }

  /**
   * Fetches the value if exists or defaultValue otherwise.
   * @param name     property key
   * @return         property value
   */
  public String getPropertyOrDefault(String name, String defaultValue) {
    String val = getProperty(name);
    return val == null ? defaultValue : val;
  }

  public <E extends Enum<E>> E getEnumProperty(String name, Class<E> enumClass, E defaultValue) {
    String valueString = getProperty(name);
    if (valueString == null) {
      return defaultValue;
    }
    try {
      // Enum.valueOf needs the exact constant name, so "http" fails for HTTP and yields the
      // default with a warning.
      return Enum.valueOf(enumClass, valueString);
    } catch (Exception e) {
      log.warn("Invalid value {} for property {}, defaulting to {}", valueString, name, defaultValue);
      return defaultValue;
    }
  }

  /**
   * Returns null when the value has no '.' or ',', leaving the caller to parse it as a whole
   * number.
   */
  public Double getFlooredDouble(String key, String rawValue) {
    int dot = rawValue.indexOf('.');
    int comma = rawValue.indexOf(',');

    // a comma is accepted as decimal separator as well
    if (dot != -1 || comma != -1) {
      // Every comma becomes a dot, so "3,7" parses as 3.7 and floors to 3.0, "-2.5" floors to
      // -3.0, and "1,000" is read as 1.0.
      String normalized = rawValue.replace(',', '.');

      try {
        double floored = Math.floor(Double.parseDouble(normalized));
        log.warn("Value {} for property {} was floored to {}", rawValue, key, (long) floored);
        return floored;
      } catch (NumberFormatException e) {
        log.warn("Invalid number {} for property {}", rawValue, key);
        // An unparsable decimal yields null here, and the caller's whole-number parse then fails
        // as well, ending in null.
        return null;
      }
    }

    // no decimal separator
    return null;
  }

  public Integer getInteger(String name) {
    String valueString = getProperty(name);
    if (valueString == null) {
      return null;
    }

    Double flooredDouble = getFlooredDouble(name, valueString);
    if (flooredDouble != null) {
      // A floored value beyond the int range is clamped to Integer.MAX_VALUE or MIN_VALUE by the
      // narrowing conversion.
      return flooredDouble.intValue();
    }

    try {
      return Integer.parseInt(valueString);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  public int getIntProperty(String name, int defaultValue) {
    Integer valueLong = getInteger(name);
    return valueLong == null ? defaultValue : valueLong;
  }

  public Long getLong(String name) {
    String valueString = getProperty(name);
    if (valueString == null) {
      return null;
    }

    Double flooredDouble = getFlooredDouble(name, valueString);
    if (flooredDouble != null) {
      return flooredDouble.longValue();
    }

    try {
      return Long.parseLong(valueString);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  public long getLongProperty(String name, long defaultValue) {
    Long valueLong = getLong(name);
    return valueLong == null ? defaultValue : valueLong;
  }

  public double getDoubleProperty(String name, double defaultValue) {
    String valueString = getProperty(name);
    if (valueString == null) {
      return defaultValue;
    }

    // comma is always converted to dot as decimal separator
    String normalized = valueString.replace(',', '.');

    // So "2,5" gives 2.5, while an unparsable value logs a warning and returns the default.
    try {
      return Double.parseDouble(normalized);
    } catch (NumberFormatException e) {
      log.warn("Invalid number {} for property {}", valueString, name);
      return defaultValue;
    }
  }

  public boolean getBooleanValue(String name) {
    return isTrueString(getProperty(name));
  }

  public boolean getBooleanProperty(String name, boolean defaultValue) {
    String val = getProperty(name);
    if (val == null) {
      return defaultValue;
    }
    // A value that is present but not "true" gives false, not the default, so "yes" or "1" reads
    // as false.
    return getBooleanValue(name);
  }

  public Boolean getBooleanOrNull(String name) {
    String val = getProperty(name);
    if (val == null) {
      return null;
    }
    return getBooleanValue(name);
  }

  private static boolean isTrueString(String val) {
    val = val != null ? val.trim() : null;
    return "true".equalsIgnoreCase(val);
  }

  public Long getTimeProperty(String prefix, TimeUnit unit) {
    // The milliseconds key wins over the seconds key when both are set. For example, prefix.sec=2
    // read in MILLISECONDS gives 2000, while prefix.ms=1500 read in SECONDS truncates to 1.
    Long ms = getLong(prefix + ".ms");
    if (ms != null) {
      return unit.convert(ms, TimeUnit.MILLISECONDS);
    }

    Long sec = getLong(prefix + ".sec");
    if (sec != null) {
      return unit.convert(sec, TimeUnit.SECONDS);
    }

    return null;
  }

  public long getTimePropertyOrDefault(String prefix, long defVal, TimeUnit unit) {
    Long val = getTimeProperty(prefix, unit);
    return val != null ? val : defVal;
  }

  /**
   * The short-named accessors below delegate to the longer ones and keep the same fallback rules.
   */
  public String getString(String name) {
    return getProperty(name);
  }

  public String getString(String name, String defaultValue) {
    return getPropertyOrDefault(name, defaultValue);
  }

  public boolean getBoolean(String name, boolean defaultValue) {
    return getBooleanProperty(name, defaultValue);
  }

  public int getInt(String name, int defaultValue) {
    return getIntProperty(name, defaultValue);
  }

  public long getLong(String name, long defaultValue) {
    return getLongProperty(name, defaultValue);
  }

  public Set<String> getPropertyNames() {
    // Only keyed sources can list their names; any other source reports an empty set.
    if (source instanceof KeyedPropertySource) {
      return ((KeyedPropertySource) source).getKeys();
    }
    return Collections.emptySet();
  }
}
