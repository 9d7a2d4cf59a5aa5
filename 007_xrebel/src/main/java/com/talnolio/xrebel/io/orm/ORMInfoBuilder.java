/*
 * Builds StackInfoAt records for ORM activity, each with a fresh UUID, a short description and a
 * long description. One overload takes query text and substitutes bound parameters into the long
 * form only. A second describes a method call on an ORM object and its arguments. A third
 * describes a collection fetch. The injected binder does the parameter substitution, and the
 * static set of interface names decides how callee types are labelled.
 */
package com.talnolio.xrebel.io.orm;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.QueryParamListValue;
import com.talnolio.xrebel.QueryParamValue;
import com.talnolio.xrebel.QueryParamBinder;
import com.talnolio.xrebel.analyzer.TypeNames;
import com.talnolio.xrebel.sdk.flatogs.ImmutableObjectRepr;
import com.talnolio.xrebel.sdk.flatogs.ObjectRepr;
import com.talnolio.xrebel.sdk.io.StackInfoAt;
import com.talnolio.xrebel.sdk.io.orm.XrORMQueryParams;
import com.talnolio.xrebel.sdk.protocol.StackInfo;
import com.talnolio.xrebel.sdk.protocol.StackInfo.StackInfoKind;
import com.talnolio.xrebel.sdk.protocol.StackInfo.StackInfoType;
import com.talnolio.xrebel.sdk.util.UUIDProvider;
import com.talnolio.xrebel.util.tuple.Pair;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

@Singleton
public class ORMInfoBuilder {

    /**
     * Fully qualified JPA and Hibernate interface names. findOrmTypeName uses them so that callee
     * classes are labelled by the interface they implement instead of their own class name.
     */
    private static final HashSet<String> ormTypeNames = new HashSet<String>();
    private final QueryParamBinder binder;
 
    static {
        ormTypeNames.add("javax.persistence.EntityManager");
        ormTypeNames.add("javax.persistence.EntityTransaction");
        ormTypeNames.add("javax.persistence.StoredProcedureQuery");
        ormTypeNames.add("org.hibernate.Session");
        ormTypeNames.add("org.hibernate.StatelessSession");
        ormTypeNames.add("org.hibernate.Query");
        ormTypeNames.add("org.hibernate.Criteria");
        ormTypeNames.add("org.hibernate.procedure.ProcedureCall");
        ormTypeNames.add("org.hibernate.Session$LockRequest");
    }

    @Inject
    public ORMInfoBuilder(QueryParamBinder binder) {
        this.binder = binder;
    }

    /**
     * Query overload: the short description keeps the raw placeholders, while the long one gets
     * the bound values. description must be non-null, because the matcher is built from it.
     */
    public StackInfoAt a(StackInfoType type, String description, String sqlOrFqn, String methodName, XrORMQueryParams ormQueryParams) {
        // Removes lines holding only spaces or tabs, together with their line break. For example
        // "select a\n  \nfrom t" becomes "select a\nfrom t". Both descriptions start from this
        // result.
        description = blankLinePattern.matcher(description).replaceAll("");
        String longDescription = description;
        // Named values, then named lists, then bare "?" values are applied in turn. Each pass
        // works on the text the previous pass produced, so placeholders like ":id" or "?1" are
        // substituted before the plain "?" pass.
        if (ormQueryParams != null) {
            if (ormQueryParams.namedValues != null) {
                longDescription = bindNamedValues(ormQueryParams, longDescription);
            }
            if (ormQueryParams.namedListValues != null) {
                longDescription = bindNamedListValues(ormQueryParams, longDescription);
            }
            if (ormQueryParams.values != null) {
                longDescription = binder.bindValues(longDescription, "?", ormQueryParams);
            }
        }
        StackInfo text = new StackInfo(UUIDProvider.generate(), StackInfoKind.Query, type, description, longDescription);
        return new StackInfoAt(text, sqlOrFqn, methodName);
    }

    /**
     * Call overload. calleeInstance must be non-null, since appendCallee reads its class.
     */
    public StackInfoAt a(StackInfoType type, Object calleeInstance, String calleeFqn, String methodName, Object[] args, Object result) {
        StringBuilder desc = new StringBuilder();
        StringBuilder longDesc = new StringBuilder();
        appendCallee(longDesc, desc, calleeInstance, methodName);
        appendArguments(longDesc, desc, args, result);
        StackInfo text = new StackInfo(UUIDProvider.generate(), StackInfoKind.Call, type, desc.toString(), longDesc.toString());
        return new StackInfoAt(text, calleeFqn, methodName);
    }

    /**
     * Example: a com.x.SessionImpl implementing org.hibernate.Session, with method "get", gives
     * the short "Session.get" and the long "com.x.SessionImpl.get". A class with no listed
     * interface falls back to its simple name.
     */
    private void appendCallee(StringBuilder longDesc, StringBuilder desc, Object calleeInstance, String methodName) {
        Class calleeClass = calleeInstance.getClass();
        String ormTypeName = findOrmTypeName(calleeClass);
        if (ormTypeName == null) ormTypeName = calleeClass.getSimpleName();
        desc.append(ormTypeName).append(".").append(methodName);
        longDesc.append(calleeClass.getName()).append(".").append(methodName);
    }

    /**
     * The parentheses are always added to the long form. The short form gets a type summary only
     * when resolveArgClass finds a type.
     */
    private void appendArguments(StringBuilder longDesc, StringBuilder desc, Object[] args, Object result) {
        longDesc.append("(");
        if (args != null && args.length > 0) {
            Class<?> argType = resolveArgClass(args[0], result);
            boolean isClassArg = args[0] instanceof Class;
            appendArgTypeSummary(desc, args, argType, isClassArg);
            appendArgValues(longDesc, args, argType, isClassArg, result);
        }
        longDesc.append(")");
    }

    /**
     * A Class first argument is used as is. Otherwise the first argument's class is used only when
     * there is a result, because it then labels that result as an id. A null return suppresses
     * both the summary and the id rendering.
     */
    private Class<?> resolveArgClass(Object firstArg, Object result) {
        if (firstArg instanceof Class<?>) return (Class<?>) firstArg;
        if (result != null && firstArg != null) return firstArg.getClass();
        return null;
    }

    /**
     * Only the first argument's type is named, and any further arguments collapse to ", ...".
     * Example: args [Foo.class, 5] gives "(Foo.class, ...)".
     */
    private void appendArgTypeSummary(StringBuilder desc, Object[] args, Class<?> argType, boolean isClassArg) {
        if (argType != null) {
            desc.append("(").append(argType.getSimpleName());
            if (isClassArg) desc.append(".class");
            if (args.length > 1) desc.append(", ...");
            desc.append(")");
        }
    }

    private void appendArgValues(StringBuilder longDesc, Object[] args, Class<?> argType, boolean isClassArg, Object result) {
        boolean first = true;
        for (Object arg : args) {
            if (!first) longDesc.append(", ");
            // When the first argument is an object and a result exists, the result is printed as
            // its id. For example an entity of class com.x.Foo with result 7 starts as
            // "com.x.Foo{id=" followed by the repr of 7 and "}". Every other argument goes through
            // reprValue.
            if (first && result != null && argType != null && !isClassArg) {
                longDesc.append(argType.getName()).append("{id=").append(reprValue(result)).append("}");
            } else {
                longDesc.append(reprValue(arg));
            }
            if (first) first = false;
        }
    }

    /**
     * Collection-fetch overload. field is expected to start with the owning class name, as in
     * "com.x.Order.items".
     */
    public StackInfoAt a(StackInfoType type, String fqn, String method, Object entity, Object child, String field) {
        StringBuilder sb = new StringBuilder("Fetch collection: ");
        StringBuilder builder = new StringBuilder("Fetch collection: ");
        Class<?> klass = entity != null ? entity.getClass() : null;
        if (field != null) {
            String fieldName = field;
            if (klass != null) {
                // Walks from the entity class up through its superclasses, stopping before Object.
                // The first class whose name prefixes field is swapped for its simple name, so
                // "com.x.Order.items" becomes "Order.items" in the short text. The long text keeps
                // field unchanged.
                for (Class<?> c = klass; c != null && c != Object.class; c = c.getSuperclass()) {
                    String className = c.getName();
                    if (fieldName.startsWith(className)) {
                        fieldName = c.getSimpleName() + fieldName.substring(className.length());
                        break;
                    }
                }
            }
            sb.append(fieldName);
            builder.append(field);
        } else if (klass != null){
            sb.append(klass.getSimpleName()).append(".?");
            builder.append(klass.getName()).append(".? (unknown collection)");
        } else {
            sb.append("?");
            builder.append("? (unknown collection)");
        }
        StackInfo info = new StackInfo(UUIDProvider.generate(), StackInfoKind.Query, type, sb.toString(), builder.toString());
        return new StackInfoAt(info, fqn, method);
    }

    /**
     * Depth-first search: each directly implemented interface is checked, then its own
     * superinterfaces, before moving to the superclass. It returns the simple name of the first
     * listed interface, or null once it reaches null or Object.
     */
    public String findOrmTypeName(Class<?> clazz) {
		if (clazz == null || clazz == Object.class) return null;
		for (Class<?> inf : clazz.getInterfaces()) {
			String infName = inf.getName();
			if (ormTypeNames.contains(infName)) return inf.getSimpleName();
			String n = findOrmTypeName(inf);
			if (n != null) return n;
		}
		return findOrmTypeName(clazz.getSuperclass());
	}

	/**
	 * With no id the entity itself is described. Otherwise it becomes "SimpleName{id=...}", and
	 * entity must then be non-null.
	 */
	public static String describeEntity(Object entity, Object id) {
		if (id == null) return describeValue(entity);
		return entity.getClass().getSimpleName() + "{id=" + describeValue(id) + "}";
	}

	/**
	 * Null or empty input gives "[]". Each element is wrapped in {mark}...{/mark} markers and
	 * separated by ", ".
	 */
	public static String describeList(List<Pair<Object, Object>> data) {
		if (data == null || data.size() == 0) return "[]";

		StringBuilder sb = new StringBuilder();
		sb.append("[");
		boolean first = true;
		for (Pair<Object, Object> entityIdPair : data) {
			if (!first) sb.append(", ");
			else first = false;
			sb.append("{mark}");
			sb.append(describeEntity(entityIdPair.left, entityIdPair.right));
			sb.append("{/mark}");
		}
		sb.append("]");
		return sb.toString();
	}

	protected static String describeValue(Object value) {
		if (value == null) return "null";

		// Values whose simple class name is in either TypeNames set are wrapped in single quotes.
		// Other values use ImmutableObjectRepr's support check to choose between their own string
		// form and an ObjectRepr rendering.
		if (TypeNames.quotedSimpleNames.contains(value.getClass().getSimpleName()) || TypeNames.extraQuotedSimpleNames.contains(value.getClass().getSimpleName())) {
			return "'" + value + "'";
		}

		if (ImmutableObjectRepr.canRepr(value.getClass())) {
			return String.valueOf(value);
		} else {
			return String.valueOf(ObjectRepr.of(value));
		}
	}

    /** Matches a line containing only whitespace. */
    private static final Pattern blankLinePattern = Pattern.compile("(?m)^[ \t]*\r?\n");

    /**
     * Keys must be Strings and values Pairs, or the casts throw. Each entry's pair is split into
     * the two parts of a QueryParamValue.
     */
    private String bindNamedValues(XrORMQueryParams ormQueryParams, String description) {
        String longDescription = description;
        for (Map.Entry entry : ormQueryParams.namedValues.entrySet()) {
            String name = toParamPlaceholder((String) entry.getKey());
            QueryParamValue value = new QueryParamValue(((Pair) entry.getValue()).left, ((Pair) entry.getValue()).right);
            longDescription = binder.bindValue(longDescription, name, value);
        }
        return longDescription;
    }

    /**
     * Each entry's value must be a List. It is bound as a list against the placeholder derived
     * from the key.
     */
    private String bindNamedListValues(XrORMQueryParams ormQueryParams, String description) {
        String longDescription = description;
        for (Map.Entry entry : ormQueryParams.namedListValues.entrySet()) {
            String name = toParamPlaceholder((String) entry.getKey());
            QueryParamListValue value = new QueryParamListValue((List) entry.getValue());
            longDescription = binder.bindValueList(longDescription, name, value);
        }
        return longDescription;
    }

    /**
     * Numeric names are positional. For example "1" gives "?1", while "id" gives ":id".
     */
    private String toParamPlaceholder(String paramName) {
        String placeholder = ":" + paramName;
        if (paramName.matches("[0-9]+")) placeholder = "?" + paramName;
        return placeholder;
    }

    /**
     * The NULL marker prints as "null". Immutable reprs use their short form. Strings that toRepr
     * has already formatted print through toString unchanged.
     */
    private String reprValue(Object value) {
        Object repr = toRepr(value);
        if (repr == ObjectRepr.NULL) return "null";
        if (repr instanceof ImmutableObjectRepr) return ((ImmutableObjectRepr) repr).toShortString();

        return repr.toString();
    }

    /**
     * Returns either a ready-made String or a repr object. Examples: "abc" becomes "\"abc\"", a
     * Color.RED enum becomes "Color.RED", and 'x' becomes "'x'".
     */
    private Object toRepr(Object entry) {
        if (entry == null) {
            return ObjectRepr.NULL;
        } else if (entry instanceof Enum) {
            return entry.getClass().getSimpleName() + "." + ((Enum<?>) entry).name();
        } else if (entry instanceof Class) {
            return ((Class<?>) entry).getName() + ".class";
        } else if (entry instanceof String) {
            return "\"" + entry + "\"";
        } else if (entry instanceof Character) {
            return "'" + entry + "'";
        } else if (ImmutableObjectRepr.canRepr(entry.getClass())) {
            return ImmutableObjectRepr.of(entry);
        } else {
            return ObjectRepr.of(entry);
        }
    }
}
