/*
 * Turns intercepted ORM activity into StackInfo records wrapped in StackInfoAt. A query keeps its
 * raw text plus a copy with parameter values substituted by the FallbackSqlParser, which uses
 * NamedParameterValue, NamedListParameter and XrORMQueryParams as value providers. A method call
 * is rendered twice: a short form that names the known ORM interface, and a long form with full
 * class names and argument representations. A collection fetch gets a description built from the
 * collection role. The static convertToString overloads are shared with the value providers in
 * this package.
 */
package com.talnolio.xrebel.sdk.io.orm;

import com.talnolio.xrebel.JavassistNames;
import com.talnolio.xrebel.analyzer.ParamBinder;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.flatogs.ImmutableObjectRepr;
import com.talnolio.xrebel.sdk.flatogs.ObjectRepr;
import com.talnolio.xrebel.sdk.io.StackInfoAt;
import com.talnolio.xrebel.sdk.protocol.StackInfo;
import com.talnolio.xrebel.sdk.protocol.StackInfo.StackInfoKind;
import com.talnolio.xrebel.sdk.protocol.StackInfo.StackInfoType;
import com.talnolio.xrebel.sdk.util.UUIDProvider;
import com.talnolio.xrebel.sql.parsing.FallbackSqlParser;
import com.talnolio.xrebel.util.tuple.Pair;

import java.util.HashSet;
import java.util.List;
import java.util.Map.Entry;
import java.util.regex.Pattern;

@Singleton
public class ORMInfoBuilder {
  private final FallbackSqlParser fallbackSqlParser;

  /**
   * Fully qualified ORM interface names. getKnownInterfaceSimpleName reports the first one a call
   * target implements, so short call strings show Session rather than an implementation class.
   */
  private static final HashSet<String> KNOWN_INTERFACES = new HashSet<String>();

  /**
   * Matches a line that holds only spaces or tabs, plus its line ending. Multiline mode makes ^
   * anchor at each line, so "select a\n  \nfrom b" becomes "select a\nfrom b".
   */
  private final Pattern pattern = Pattern.compile("(?m)^[ \t]*\r?\n");

  static {
    // We know these interfaces.
    KNOWN_INTERFACES.add("javax.persistence.EntityManager");
    KNOWN_INTERFACES.add("javax.persistence.EntityTransaction");
    KNOWN_INTERFACES.add("javax.persistence.StoredProcedureQuery");
    KNOWN_INTERFACES.add(JavassistNames.dotJoin("org.hibernate", "Session"));
    KNOWN_INTERFACES.add(JavassistNames.dotJoin("org.hibernate", "StatelessSession"));
    KNOWN_INTERFACES.add(JavassistNames.dotJoin("org.hibernate", "Query"));
    KNOWN_INTERFACES.add(JavassistNames.dotJoin("org.hibernate", "Criteria"));
    KNOWN_INTERFACES.add(JavassistNames.dotJoin("org.hibernate", "procedure.ProcedureCall"));
    KNOWN_INTERFACES.add(JavassistNames.dotJoin("org.hibernate", "Session$LockRequest"));
  }

  @Inject
  public ORMInfoBuilder(FallbackSqlParser fallbackSqlParser) {
    this.fallbackSqlParser = fallbackSqlParser;
  }

  /**
   * Named values are substituted first, then named lists, then positional values. Each step works
   * on the previous step's output, while the stored raw SQL keeps its placeholders.
   */
  public StackInfoAt createORMQuery(StackInfoType sit, String sql, String whereClass, String whereMethod, XrORMQueryParams queryParams) {
    // Remove empty lines from SQL.
    sql = pattern.matcher(sql).replaceAll("");
    String sqlWithParamValues = sql;
    if (queryParams != null) {
      if (queryParams.namedValues != null) {
        sqlWithParamValues = processNamedParams(queryParams, sqlWithParamValues);
      }
      if (queryParams.namedListValues != null) {
        sqlWithParamValues = processNamedListParams((queryParams), sqlWithParamValues);
      }
      if (queryParams.values != null) {
        // The XrORMQueryParams object itself is passed as the value provider for positional
        // placeholders.
        sqlWithParamValues = fallbackSqlParser.replacePlaceholders(sqlWithParamValues, queryParams);
      }
    }
    StackInfo stackInfo = new StackInfo(UUIDProvider.generate(), StackInfoKind.Query, sit, sql, sqlWithParamValues);
    return new StackInfoAt(stackInfo, whereClass, whereMethod);
  }

  /**
   * Produces a Call record. The short text looks like Session.find(User.class, ...), and the long
   * text holds the target's full class name and every argument.
   */
  public StackInfoAt createORMCall(StackInfoType sit, Object source, String resolvedClass, String resolvedMethod, Object[] params,
      Object resultId) {
    final StringBuilder longCallBuilder = new StringBuilder();
    final StringBuilder shortCallBuilder = new StringBuilder();

    renderMethodCall(shortCallBuilder, longCallBuilder, source, resolvedMethod);
    renderMethodCallArguments(shortCallBuilder, longCallBuilder, params, resultId);

    StackInfo stackInfo = new StackInfo(UUIDProvider.generate(), StackInfoKind.Call, sit, shortCallBuilder.toString(), longCallBuilder
        .toString());
    return new StackInfoAt(stackInfo, resolvedClass, resolvedMethod);
  }

  private void renderMethodCall(StringBuilder shortCallBuilder, StringBuilder longCallBuilder, Object source, String resolvedMethod) {
    // source must be non-null. Its runtime class gives the long name, and the short name prefers a
    // known ORM interface over the class's own simple name.
    final Class targetClass = source.getClass();
    String simpleName = getKnownInterfaceSimpleName(targetClass);
    if (simpleName == null) {
      simpleName = targetClass.getSimpleName();
    }

    shortCallBuilder.append(simpleName).append(".").append(resolvedMethod);
    longCallBuilder.append(targetClass.getName()).append(".").append(resolvedMethod);
  }

  private void renderMethodCallArguments(StringBuilder shortCallBuilder, StringBuilder longCallBuilder, Object[] params, Object resultId) {
    longCallBuilder.append("(");
    // With no params the long form ends in "()", and the short form has no argument part at all.
    if (params != null && params.length > 0) {
      Class targetEntityClass = getEntityClass(params[0], resultId);
      final boolean isEntityClassFirst = params[0] instanceof Class;
      buildShortCall(shortCallBuilder, params, targetEntityClass, isEntityClassFirst);
      buildLongCall(longCallBuilder, params, targetEntityClass, isEntityClassFirst, resultId);
    }
    longCallBuilder.append(")");
  }

  /**
   * A Class argument is itself the entity class. Any other argument's class counts only when a
   * result id exists, so without one a non-Class first argument gives null and no short argument
   * part.
   */
  private Class<?> getEntityClass(Object param, Object result) {
    if (param instanceof Class) {
      return (Class<?>) param;
    } else if (result != null) {
      if (param != null) {
        return param.getClass();
      }
    }
    return null;
  }

  /**
   * For example, params {User.class, 5} give "(User.class, ...)", and a single entity argument
   * with a result id gives "(User)".
   */
  private void buildShortCall(StringBuilder builder, Object[] params, Class<?> targetEntityClass, boolean isEntityClassFirst) {
    if (targetEntityClass != null) {
      builder.append("(").append(targetEntityClass.getSimpleName());
      if (isEntityClassFirst) {
        builder.append(".class");
      }
      if (params.length > 1) {
        builder.append(", ...");
      }
      builder.append(")");
    }
  }

  private void buildLongCall(StringBuilder builder, Object[] params, Class<?> targetEntityClass, boolean isEntityClassFirst, Object result) {
    boolean _firstCallParam = true;
    for (final Object param : params) {
      if (!_firstCallParam) {
        builder.append(", ");
      }
      // Only the first argument can be replaced by EntityClass{id=result}, and only when it is a
      // non-null, non-Class value and a result id exists. For example, merge(user) with result id
      // r becomes "(app.User{id=r})".
      if (_firstCallParam && result != null && targetEntityClass != null && !isEntityClassFirst) {
        builder.append(targetEntityClass.getName()).append("{id=").append(toLongString(result)).append("}");
      } else {
        builder.append(toLongString(param));
      }
      if (_firstCallParam) {
        _firstCallParam = false;
      }
    }
  }

  /**
   * Builds a Query record. For role "app.Order.items" on an app.Order instance, the short text is
   * "Fetch collection: Order.items" and the long text keeps the full role.
   */
  public StackInfoAt createPersistentCollectionCall(StackInfoType sit, String resolvedClass, String resolvedMethod, Object source,
      Object resultId, String role) {
    StringBuilder shortCallBuilder = new StringBuilder("Fetch collection: ");
    StringBuilder longCallBuilder = new StringBuilder("Fetch collection: ");

    Class<?> sourceClass = source != null ? source.getClass() : null;

    if (role != null) {
      String toAppend = role;
      if (sourceClass != null) {
        Class<?> cls = sourceClass;
        // Superclasses are tried as well, so a role whose prefix names a parent class is shortened
        // with that parent's simple name. Reaching Object ends the walk.
        while (cls != null && cls != Object.class) {
          String clsName = cls.getName();
          if (toAppend.startsWith(clsName)) {
            toAppend = cls.getSimpleName() + toAppend.substring(clsName.length());
            break;
          }
          cls = cls.getSuperclass();
        }
      }
      shortCallBuilder.append(toAppend);
      longCallBuilder.append(role);
    } else if (sourceClass != null) {
      shortCallBuilder.append(sourceClass.getSimpleName()).append(".?");
      longCallBuilder.append(sourceClass.getName()).append(".? (unknown collection)");
    } else {
      shortCallBuilder.append("?");
      longCallBuilder.append("? (unknown collection)");
    }

    StackInfo stackInfo = new StackInfo(UUIDProvider.generate(), StackInfoKind.Query, sit, shortCallBuilder.toString(), longCallBuilder
        .toString());
    return new StackInfoAt(stackInfo, resolvedClass, resolvedMethod);
  }

  /**
   * Searches depth-first: each directly implemented interface is checked, then its
   * super-interfaces, before the search moves to the superclass. Reaching null or Object ends the
   * search with null.
   */
  public String getKnownInterfaceSimpleName(Class<?> targetClass) {
    if (targetClass == null || targetClass == Object.class) {
      return null;
    } else {
      for (final Class<?> interfaze : targetClass.getInterfaces()) {
        final String name = interfaze.getName();

        if (KNOWN_INTERFACES.contains(name)) {
          return interfaze.getSimpleName();
        }

        final String simpleName = getKnownInterfaceSimpleName(interfaze);
        if (simpleName != null) {
          return simpleName;
        }
      }

      return getKnownInterfaceSimpleName(targetClass.getSuperclass());
    }
  }

  /**
   * When id is non-null, value must also be non-null, because its class name is used.
   */
  protected static String convertToString(final Object value, final Object id) {
    if (id == null) {
      return convertToString(value);
    } else {
      return value.getClass().getSimpleName() + "{id=" + convertToString(id) + "}";
    }
  }

  /**
   * Each element is wrapped in {mark}...{/mark}, and elements are joined with ", ". A null or
   * empty list gives "[]".
   */
  protected static String convertToString(List<Pair<Object, Object>> values) {
    if (values == null || values.size() == 0) {
      return "[]";
    }
    StringBuilder sb = new StringBuilder();
    sb.append("[");
    boolean first = true;
    for (Pair<Object, Object> p : values) {
      if (!first) {
        sb.append(", ");
      } else {
        first = false;
      }
      sb.append("{mark}");
      sb.append(convertToString(p.left, p.right));
      sb.append("{/mark}");
    }
    sb.append("]");
    return sb.toString();
  }

  /**
   * Values are classified by simple class name against ParamBinder's string and date type sets,
   * and matching values are single-quoted.
   */
  protected static String convertToString(final Object value) {
    if (value == null) {
      return "null";
    } else if (ParamBinder.stringTypes.contains(value.getClass().getSimpleName()) ||
               ParamBinder.dateTypes.contains(value.getClass().getSimpleName())) {
      return "'" + value + "'";
    } else {
      // Other values are rendered as-is or through their object representation.
      return String.valueOf(ImmutableObjectRepr.canRepr(value.getClass()) ? value : ObjectRepr.of(value));
    }
  }

  /**
   * Each entry rewrites the output of the previous one, so later entries see earlier
   * substitutions.
   */
  private String processNamedParams(XrORMQueryParams queryParams, String sqlWithParamValues) {
    for (Entry<String, Pair<Object, Object>> e : queryParams.namedValues.entrySet()) {
      String placeHolder = getPlaceholder(e.getKey());
      sqlWithParamValues = fallbackSqlParser.replacePlaceholders(sqlWithParamValues,
          placeHolder,
          new NamedParameterValue(e.getValue().left, e.getValue().right));
    }
    return sqlWithParamValues;
  }

  private String processNamedListParams(XrORMQueryParams queryParams, String sqlWithParamValues) {
    for (Entry<String, List<Pair<Object, Object>>> e : queryParams.namedListValues.entrySet()) {
      String placeHolder = getPlaceholder(e.getKey());
      sqlWithParamValues = fallbackSqlParser.replacePlaceholders(sqlWithParamValues, placeHolder, new NamedListParameter(e.getValue()));
    }
    return sqlWithParamValues;
  }

  /**
   * A purely numeric key is treated as positional: key "2" gives "?2", while key "name" gives
   * ":name".
   */
  private String getPlaceholder(String key) {
    String placeHolder = ":" + key;
    if (key.matches("[0-9]+")) {
      placeHolder = "?" + key;
    }
    return placeHolder;
  }

  /**
   * Null becomes "null". An immutable representation uses its short string form, and anything else
   * uses its toString.
   */
  private String toLongString(final Object instance) {
    Object representation = toRepr(instance);
    if (representation == ObjectRepr.NULL) {
      return "null";
    } else {
      if (representation instanceof ImmutableObjectRepr) {
        return ((ImmutableObjectRepr) representation).toShortString();
      } else {
        return representation.toString();
      }
    }
  }

  /**
   * An enum constant renders as Status.ACTIVE, a String in double quotes, a Character in single
   * quotes, and a Class as its full name plus ".class".
   */
  private Object toRepr(final Object instance) {
    if (instance == null) {
      return ObjectRepr.NULL;
    } else if (instance instanceof Enum) {
      return instance.getClass().getSimpleName() + "." + ((Enum) instance).name();
    } else if (instance instanceof Class) {
      return ((Class) instance).getName() + ".class";
    } else if (instance instanceof String) {
      return "\"" + instance + "\"";
    } else if (instance instanceof Character) {
      return "\'" + instance + "\'";
    } else if (ImmutableObjectRepr.canRepr(instance.getClass())) {
      return ImmutableObjectRepr.of(instance);
    } else {
      return ObjectRepr.of(instance);
    }
  }


}
