/*
 * Converts an arbitrary object into nested maps, lists, numbers, booleans, characters and strings
 * for logbook output, bounded by configured nesting depth, element count and string length.
 * toLoggableMap wraps the result under the object's simple class name. convertValue dispatches on
 * type: arrays go through toCollection, JDK collections and maps go to convertCollection and
 * convertMap, and other objects go to convertBean, which reads fields reflectively and recurses.
 * Depth is increased on each step into an array, container or bean. Past maxDepth a value becomes
 * a truncation string, and long containers are cut at maxElements with a size marker.
 */
package com.talnolio.xrebel.logbook.json;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.PrefixMatcher;
import com.talnolio.xrebel.logbook.LogTextFormatter;
import com.talnolio.xrebel.PrimitiveArrays;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class JsonTransformer {

  private final Logger log = LoggerFactory.getLogger("XrLogbook");

  private final int maxDepth;
  private final int maxElements;
  private final int maxStringLength;

  public JsonTransformer(RebelConfiguration config) {
    maxDepth = config.logbookMaxDepth;
    maxElements = config.logbookMaxElements;
    maxStringLength = config.logbookMaxStringLength;
  }

  /**
   * For an instance of com.x.Foo this yields {"Foo": converted value}, starting at depth 1; null
   * input gives null rather than an empty map.
   */
  public Map<String, Object> toLoggableMap( Object obj ) {
    if ( obj == null ) return null;
    String className = className( obj, false );
    Map ret = new HashMap();
    Object val = convertValue( obj, 1 );
    ret.put( className, val );
    return ret;
  }

  private Object convertValue( Object obj, int depth ) {
    if ( obj == null ) {
      return null;
    }

    // Handle primitives and known types
    if ( isIntegral( obj ) ) {
      // Byte, Short, Integer and Long all widen to long, so output carries a single integral type;
      // Float and Double likewise become double below.
      return ( ( Number ) obj ).longValue(); // return it as long
    }

    if ( isFloatingPoint( obj ) ) {
      return ( ( Number ) obj ).doubleValue(); // return it as double
    }

    if ( obj instanceof Character || obj instanceof Boolean ) return obj;

    // Scalar JDK types and char arrays become text capped at maxStringLength, and this happens
    // before the depth check, so leaf values are never replaced by the truncation string.
    if ( ( isJdkType( obj ) && !isContainer( obj ) ) || obj instanceof char[] ) {
      return LogTextFormatter.format( obj, maxStringLength );
    }

    // With maxDepth 2, a top-level bean is read at depth 1, its fields are converted at depth 2,
    // and a bean nested inside them has its own fields at depth 3, where any nested bean, array or
    // container becomes "__xrTruncated" while numbers and strings still convert.
    if ( depth > maxDepth ) {
      return "__xrTruncated";
    }


    // Nested objects
    if ( isArray2( obj ) ) {
      // The boxed list re-enters convertValue and then takes the collection branch, so an array
      // uses two depth levels.
      return convertValue( toCollection( obj ), depth + 1 );
    }

    // Only JDK collections are walked as sequences; a user-defined Collection or Map subclass
    // falls through to convertBean and is shown by its fields.
    if ( obj instanceof Collection && isJdkType( obj ) ) {
      return convertCollection(( Collection ) obj, depth + 1 );
    }

    if ( obj instanceof Map && isJdkType( obj ) ) {
      return convertMap( obj, depth + 1 );
    }

    return convertBean( obj, depth + 1 );
  }

  @SuppressWarnings("unchecked")
  public static Collection toCollection(Object arr) {
    if (arr instanceof boolean[]) {
      return Arrays.asList(PrimitiveArrays.box((boolean[]) arr));
    } else if (arr instanceof byte[]) {
      return Arrays.asList(PrimitiveArrays.box((byte[]) arr));
    } else if (arr instanceof short[]) {
      return Arrays.asList(PrimitiveArrays.box((short[]) arr));
    } else if (arr instanceof int[]) {
      return Arrays.asList(PrimitiveArrays.box((int[]) arr));
    } else if (arr instanceof long[]) {
      return Arrays.asList(PrimitiveArrays.box((long[]) arr));
    } else if (arr instanceof float[]) {
      return Arrays.asList(PrimitiveArrays.box((float[]) arr));
    } else if (arr instanceof double[]) {
      return Arrays.asList(PrimitiveArrays.box((double[]) arr));
    } else {
      return Arrays.asList((Object[]) arr);
    }
  }

  /**
   * Walks from the runtime class up through every superclass, so a subclass field hides a
   * same-named superclass field because of the containsKey check. Unreadable fields are logged and
   * left out, and the HashMap does not keep declaration order.
   */
  private Object convertBean( Object obj, int depth ) {
    Map ret = new HashMap();
    // Iterate over all declared fields (including fields declared in superclasses)
    for ( Class clazz = obj.getClass(); clazz != null; clazz = clazz.getSuperclass() ) {
      for( Field f : clazz.getDeclaredFields() ) {
        if ( !isSerializableField( f ) ) continue;

        String fieldName = f.getName();
        if ( ret.containsKey( fieldName ) ) continue;
        try {
          Object fieldValue = readField( f, obj, depth );
          ret.put( fieldName, fieldValue );
        } catch ( IllegalAccessException e ) {
          // If a field could not be read, just ignore it
          // (but log this error for diagnostics)
          log.debug( "Unable to access field", e );
        }
      }
    }
    return ret;
  }

  /**
   * A runtime failure from setAccessible, such as a module access denial, is rethrown as
   * IllegalAccessException with its cause, so convertBean's single catch handles both kinds of
   * failure.
   */
  private Object readField( Field f, Object obj, int depth ) throws IllegalAccessException {
    try {
      f.setAccessible( true );
    } catch ( RuntimeException e ) {
      throw ( IllegalAccessException ) new IllegalAccessException( e.getMessage() ).initCause( e );
    }
    Object val = f.get( obj );
    return convertValue( val, depth );
  }

  private boolean isSerializableField( Field f ) {
    int mod = f.getModifiers();
    return
      !f.isSynthetic() &&
        !Modifier.isStatic( mod ) &&
        !Modifier.isNative( mod ) &&
        f.getName() != null &&
        // synthetic field for the outer this instance
        !f.getName().equals( "this$0" );
  }

  private boolean isFloatingPoint(Object obj) {
    if (obj != null) {
      Class c = obj.getClass();
      return Float.class.isAssignableFrom(c) || Double.class.isAssignableFrom(c);
    }
    return false;
  }

  private boolean isIntegral(Object obj) {
    if (obj != null) {
      Class c = obj.getClass();
      return Long.class.isAssignableFrom(c) || Integer.class.isAssignableFrom(c) ||
        Short.class.isAssignableFrom(c) || Byte.class.isAssignableFrom(c);
    }
    return false;
  }

  /**
   * With maxElements 3, a five-element list yields three converted items plus {"id":
   * "__xrTruncated_collection", "size": 5}. A list of exactly three items gets no marker, because
   * the iterator is then exhausted.
   */
  private Object convertCollection( Collection coll, int depth ) {
    Collection ret = new ArrayList();
    Iterator it = coll.iterator();

    int count = 0;
    while( it.hasNext() && ( count < maxElements ) ) {
      Object c = it.next();
      ret.add( convertValue( c, depth ) );
      count++;
    }

    if ( it.hasNext() ) {
      ret.add( truncationMarker(coll.size()) );
    }

    return ret;
  }

  /**
   * LinkedHashMap keeps the source map's iteration order; keys become strings of at most 100
   * characters via mapKeyToString.
   */
  private Object convertMap( Object obj, int depth ) {
    Map ret = new LinkedHashMap();
    Map map = ( Map ) obj;
    Iterator it = map.keySet().iterator();

    int count = 0;
    while( it.hasNext() && ( count < maxElements ) ) {
      Object key = it.next();
      Object k = mapKeyToString( key );
      Object v = convertValue( map.get( key ), depth );
      ret.put( k, v );
      ++count;
    }

    if ( it.hasNext() ) {
      ret.put( "__xrTruncated_collection", truncationMarker(map.size()) );
    }

    return ret;
  }

  /**
   * The size is the total size of the source container, not the number of dropped elements.
   */
  private Map<String, Object> truncationMarker(int size) {
    Map<String, Object> map = new LinkedHashMap<String, Object>();
    map.put("id", "__xrTruncated_collection");
    map.put("size", size);
    return map;
  }

  private static String mapKeyToString(Object obj) {
    // Array class names start with "[" and never match the JDK prefixes, so every array key is
    // shown by identity (e.g. "int[]@1b6d3586"); a null key becomes "null".
    String str = ( isJdkType( obj ) || !isArray2( obj ) ) ? String.valueOf( obj ) : describeIdentity( obj );
    return ( str.length() <= 100 ) ? str : str.substring( 0, 100 );
  }

  private static String describeIdentity( Object o ) {
    // Simple class name plus identity hash code, like the default Object.toString()
    return className( o, false ) + '@' + Integer.toHexString( System.identityHashCode( o ) );
  }

  /**
   * Uses the fully qualified name; null yields "" and so false. JDK dynamic proxy classes are
   * rejected even though "com.sun." would match.
   */
  public static boolean isJdkType( Object obj ) {
    String name = className( obj, true );
    // Exclude non Jdk proxy types
    if ( name.startsWith( "com.sun.proxy.$Proxy" ) ) return false;

    return PrefixMatcher.startsWithAny(
      name,
      new String[]{
        "java.",
        "javax.",
        "com.oracle.",
        "com.sun.",
        "com.apple.",
        "jdk.",
        "sun.",
        "oracle.",
        "javafx.",
        "apple.",
        "org.w3c.",
        "org.xml."
      }
    );
  }

  public static boolean isContainer( Object obj ) {
    return obj instanceof Collection || obj instanceof Map;
  }

  private static boolean isArray2(Object obj) {
    return ( obj != null && obj.getClass() != null && obj.getClass().isArray() );
  }

  /**
   * Simple names serve as labels and qualified names serve prefix checks; the empty string is the
   * fallback.
   */
  private static String className( Object obj, boolean qualified ) {
    if ( obj != null ) {
      Class clazz = obj.getClass();
      if ( clazz != null ) {
        String name = qualified ? clazz.getName() : clazz.getSimpleName();
        if ( name != null ) return name;
      }
    }
    return "";
  }

}
