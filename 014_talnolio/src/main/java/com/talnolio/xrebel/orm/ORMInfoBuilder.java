/*
 * Builds OrmIOQuery events from intercepted ORM activity. createQuery turns a query template and
 * its XrORMQueryParams into display text with values bound through the injected
 * SqlPlaceholderReplacer. The method-call, varargs-call and collection variants instead describe a
 * call by receiver class, method name and formatted arguments. Every event is stamped with
 * System.currentTimeMillis() and a stack snapshot from the injected IOCollector. The static
 * describeEntity and describeEntities helpers produce entity text with {mark} tags for callers
 * elsewhere, and the instance holds no mutable state.
 */
package com.talnolio.xrebel.orm;

import com.talnolio.xrebel.ConstantParamValues;
import com.talnolio.xrebel.MarkedParamValues;
import com.talnolio.xrebel.SqlPlaceholderReplacer;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.orm.sdk.XrORMQueryParams;
import com.talnolio.xrebel.sdk.flatogs.ImmutableObjectRepr;
import com.talnolio.xrebel.sdk.flatogs.ObjectRepr;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.io.OrmIOQuery;
import com.talnolio.xrebel.sdk.io.OrmIOQuery.CollectionRole;
import com.talnolio.xrebel.sdk.io.OrmIOQuery.MethodCall;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent.EventType;
import com.talnolio.xrebel.sql.analyzer.ParameterRecorder;
import com.talnolio.xrebel.util.tuple.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

@Singleton
public class ORMInfoBuilder {

	/**
	 * The (?m) flag makes ^ match at every line start, so a line of only spaces or tabs is removed
	 * together with its LF or CRLF ending; "a\n  \nb" becomes "a\nb", and a blank last line with
	 * no newline stays.
	 */
	private static final Pattern BLANK_LINE_PATTERN = Pattern.compile("(?m)^[ \t]*\r?\n");

	private final IOCollector collector;
	private final SqlPlaceholderReplacer paramBinder;

	@Inject
	public ORMInfoBuilder(IOCollector collector, SqlPlaceholderReplacer paramBinder) {
		this.collector = collector;
		this.paramBinder = paramBinder;
	}

	public OrmIOQuery createQuery(EventType eventType,
			String queryTemplate, String queryType, String objectClass, XrORMQueryParams params) {

		// hql keeps the template with its blank lines removed but its placeholders unbound; both
		// it and the bound queryText go into the event.
		String hql = BLANK_LINE_PATTERN.matcher(queryTemplate).replaceAll("");
		String queryText = hql;
		// Binding runs named single values, then named lists, then positional "?" values taken
		// from params itself. A null params or a null map skips its step, so those placeholders
		// stay in the text.
		if (params != null) {
			if (params.namedValues != null) {
				queryText = bindNamedValues(params, queryText);
			}
			
			if (params.namedListValues != null) {
				queryText = bindNamedListValues(params, queryText);
			}
			
			if (params.values != null) {
				queryText = paramBinder.replacePlaceholders(queryText, "?", params);
			}
		}

		return new OrmIOQuery(eventType,
				System.currentTimeMillis(), hql, queryText, queryType, objectClass, collector.stackProvider().getStackSnapshot());
	}

	public OrmIOQuery createMethodCallQuery(EventType eventType, Object instance,
			String query, String methodName, Object[] params, Object returnValue) {
		
		// With null or empty params, both paramStrings and clazz stay null in the MethodCall.
		List<String> paramStrings = null;
		Class<?> clazz = null;
		if (params != null && params.length > 0) { 
			// clazz is non-null when the first argument is a Class, or when both it and the return
			// value are non-null.
			clazz = resolveType(params[0], returnValue);
			boolean paramIsClass = params[0] instanceof Class;
			
			paramStrings = new ArrayList<String>(params.length);
			for (int i = 0; i < params.length; i++) {
				Object obj = params[i];
				String param;
				// do not resolve class that we cannot get actual class
				if (i == 0 && returnValue != null && clazz != null && !paramIsClass) {
					// trying to somehow display ID to make in prominent than other params
					param = clazz.getName() + "{id=" + formatValue(returnValue) + "}";
				} else {
					param = formatValue(obj);
				}
				paramStrings.add(param);
			}
		}
		
		// instance must be non-null because its runtime class becomes the MethodCall's receiver
		// type.
		return new OrmIOQuery(eventType, System.currentTimeMillis(),
				new MethodCall(instance.getClass(), methodName, paramStrings,
						clazz), query, methodName, collector.stackProvider().getStackSnapshot());
	}
	
	public OrmIOQuery createVarargsCallQuery(EventType eventType, Object instance,
			String query, String methodName, Object[] params) {
		
		List<String> paramStrings = null;
		// A call with zero or one argument leaves paramStrings null, so a lone varargs argument is
		// never listed; the MethodCall type is always null here.
		if (params != null && params.length > 1) { 
			paramStrings = new ArrayList<String>(params.length);
			for (Object obj : params) {
				String param = formatValue(obj);
				paramStrings.add(param);
			}
		}

		return new OrmIOQuery(eventType, System.currentTimeMillis(),
				new MethodCall(instance.getClass(), methodName,
						paramStrings, null), query, methodName, collector.stackProvider().getStackSnapshot());
	}

	/**
	 * A Class argument is taken as the type itself. Any other argument counts only if returnValue
	 * is non-null, and then its runtime class is used; every other case yields null.
	 */
	private Class<?> resolveType(Object obj, Object returnValue) {
		if (obj instanceof Class<?>) {
			return (Class<?>) obj;
		} else if (returnValue != null && obj != null) {
			// This is not always correct, will do for now
			return obj.getClass();
		} else {
			return null;
		}
	}
	
	public OrmIOQuery createCollectionQuery(EventType eventType, String query,
			String methodName, Object instance, Object key, String role) {
		
		Class<?> ownerClass = instance != null ? instance.getClass()
				: null;
		// With a role but no owner match, the CollectionRole keeps the full role string and a null
		// owner; with a null role it stays null.
		CollectionRole collectionRole = null;
		if (role != null) {
			collectionRole = new CollectionRole(null, role);
			if (ownerClass != null) {
				Class<?> clazz = ownerClass;
				// Walks up from the owner's runtime class until a class name prefixes the role.
				// For a role "pkg.Order.items" and an owner of subclass pkg.SpecialOrder,
				// pkg.Order matches and the remainder ".items" is stored with the subclass as
				// owner.
				while (clazz != null && clazz != Object.class) {
					String className = clazz.getName();
					if (role.startsWith(className)) {
						collectionRole = new CollectionRole(ownerClass,
								role.substring(className.length()));
						break;
					}
					clazz = clazz.getSuperclass();
				}
			}
		}
		return new OrmIOQuery(eventType, System.currentTimeMillis(),
				new OrmIOQuery.FetchPersistentCollection(ownerClass,
						collectionRole), query, methodName, collector.stackProvider().getStackSnapshot());
	}
	
	/**
	 * With a non-null id, entity must be non-null; the result looks like Order{id=...}, using the
	 * simple class name.
	 */
	public static String describeEntity(Object entity, Object entityId) {
		if (entityId == null) {
			return describeValue(entity);
		} else {
			return entity.getClass().getSimpleName() + "{id=" + describeValue(entityId) + "}";
		}
	}
	
	/**
	 * Each entity is wrapped in {mark}...{/mark} and the entries are joined by ", ", giving for
	 * two pairs "[{mark}A{id=1}{/mark}, {mark}B{id=2}{/mark}]"; null or empty input gives "[]".
	 */
	public static String describeEntities(List<Pair<Object, Object>> entities) {
		if (entities == null || entities.size() == 0) {
			return "[]";
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		boolean first = true;
		for (Pair<Object, Object> pair : entities) {
			if (!first) {
				sb.append(", ");
			} else {
				first = false;
			}
			sb.append("{mark}");
			sb.append(describeEntity(pair.left, pair.right));
			sb.append("{/mark}");
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * String and date types are recognised by simple class name from ParameterRecorder's lists and
	 * quoted with single quotes. Types accepted by ImmutableObjectRepr print through their own
	 * toString, and all others print through an ObjectRepr.
	 */
	private static String describeValue(Object value) {
		if (value == null) {
			return "null";
		} else {
			if (ParameterRecorder.stringTypeNames.contains(value.getClass().getSimpleName()) || 
					ParameterRecorder.dateTypeNames.contains(value.getClass().getSimpleName())) {
				return "'" + value + "'";
			} else {
				return String.valueOf(ImmutableObjectRepr.canRepr(value.getClass()) ? value : ObjectRepr.of(value));
			}
		}
	}

	/**
	 * Each name's pair supplies the left and right parts of a MarkedParamValues, and every name
	 * triggers one full replacePlaceholders pass over the accumulated query.
	 */
	private String bindNamedValues(XrORMQueryParams params, String queryTemplate) {
		String query = queryTemplate;
		for (Map.Entry<String, Pair<Object, Object>> param : params.namedValues.entrySet()) {
			String paramName = toParamName(param.getKey());
			query = paramBinder.replacePlaceholders(query, paramName, new MarkedParamValues(param.getValue().left, param.getValue().right));
		}
		return query;
	}
	
	/**
	 * A list-valued name is bound in one pass, with its whole list wrapped in a single
	 * ConstantParamValues.
	 */
	private String bindNamedListValues(XrORMQueryParams params, String queryTemplate) {
		String query = queryTemplate;
		for (Map.Entry<String, List<Pair<Object, Object>>> param : params.namedListValues.entrySet()) {
			String paramName = toParamName(param.getKey());
			query = paramBinder.replacePlaceholders(query, paramName, new ConstantParamValues(param.getValue()));
		}
		return query;
	}
	
	/**
	 * An all-digit key becomes a JPA-style positional name, so "3" maps to "?3", while "name" maps
	 * to ":name".
	 */
	private String toParamName(String key) {
		String paramName = ":" + key;
		if (key.matches("[0-9]+")) {
			paramName = "?" + key;
		}
		return paramName;
	}
	
	/**
	 * toRepr may return a plain String (enum, Class, String or Character), and that falls through
	 * to toString. Immutable reprs use their short form, and the NULL marker prints as "null".
	 */
	private String formatValue(Object value) {
		Object repr = toRepr(value);
		if (repr == ObjectRepr.NULL) {
			return "null";
		} else if (repr instanceof ImmutableObjectRepr) {
			return ((ImmutableObjectRepr) repr).toShortString();
		} else {
			return repr.toString();
		}
	}

	/**
	 * Strings are double-quoted and characters single-quoted. An enum prints as
	 * SimpleName.CONSTANT and a Class as its full name plus ".class", for example
	 * java.lang.String.class.
	 */
	private Object toRepr(Object value) {
		if (value == null) {
			return ObjectRepr.NULL; // NULL value for HQL
		} else if (value instanceof Enum) {
			return value.getClass().getSimpleName() + "." + ((Enum<?>) value).name();
		} else if (value instanceof Class<?>) {
			return ((Class<?>) value).getName() + ".class";
		} else if (value instanceof String) {
			return "\"" + value + "\"";
		} else if (value instanceof Character) {
			return "'" + value + "'";
		} else if (ImmutableObjectRepr.canRepr(value.getClass())) {
			return ImmutableObjectRepr.of(value);
		} else {
			return ObjectRepr.of(value);
		}
	}
}
