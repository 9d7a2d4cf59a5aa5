/*
 * Recognizes JDBC proxy and pooling wrapper classes by internal-name prefix so that spy
 * transformers leave them alone. Also builds the hierarchy builder that dynamic mode uses to
 * accept implementations of the given interfaces and class names.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.util.ClassHierarchyBuilder;
import com.talnolio.xrebel.JavassistNames;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProxyClassFilter {

	/**
	 * Slash-separated prefixes matched with startsWith, so "$Proxy" matches names such as
	 * "$Proxy12". Entries ending in "/" cover whole packages; the others match class-name
	 * prefixes.
	 */
	private final static String[] proxyClassPrefixes = {
			"com/sun/proxy/$Proxy", "$Proxy", // dynamic proxy class name conventions
			JavassistNames.slashJoin("com/ibm", "ws/rsadapter/jdbc/WSJdbc"),
			JavassistNames.slashJoin("org/apache", "commons/dbcp2/"),
			JavassistNames.slashJoin("org/apache", "commons/dbcp/"),
			JavassistNames.slashJoin("org/apache", "openjpa/jdbc"),
			JavassistNames.slashJoin("org/apache", "openjpa/lib/jdbc"),
			JavassistNames.slashJoin("com/mchange", "v2/c3p0/"),
			JavassistNames.slashJoin("net/sf", "log4jdbc/"),
			JavassistNames.slashJoin("org/jboss", "resource/adapter/jdbc/"),
			JavassistNames.slashJoin("com/sun", "gjc/spi/jdbc40/"), // glassfish
			JavassistNames.slashJoin("org/apache", "tomcat/dbcp/dbcp/"),
			JavassistNames.slashJoin("org/ofbiz", "core/entity/jdbc/interceptors/"),
			JavassistNames.slashJoin("bitronix/tm", "resource/jdbc/proxy/"),
			JavassistNames.slashJoin("railo/runtime", "db/driver/ConnectionProxy"), // Coldfusion proxies that look like classes
			JavassistNames.slashJoin("railo/runtime", "db/driver/StatementProxy"),
			JavassistNames.slashJoin("railo/runtime", "db/driver/PreparedStatementProxy"),
	};

	/**
	 * Names are dotted, interfaces first; classNames must be non-null, because Collections.addAll
	 * fails on a null array.
	 */
	public static ClassHierarchyBuilder createHierarchyBuilder(Class<?>[] interfaceNames, String[] classNames) {
		List<String> stringTargetClasses = new ArrayList<String>();
		for (Class<?> targetClass : interfaceNames) {
			stringTargetClasses.add(targetClass.getName());
		}
		Collections.addAll(stringTargetClasses, classNames);

		return new ClassHierarchyBuilder(stringTargetClasses);
	}

	public static boolean isJdbcProxy(String className) {
		// A null name is never treated as a proxy.
		if (className != null) {
			for (String proxyClassPrefix : proxyClassPrefixes) {
				if (className.startsWith(proxyClassPrefix)) {
					return true;
				}
			}
		}
		return false;
	}
}
