package com.talnolio.xrebel;

import com.talnolio.xrebel.util.ClassHierarchyBuilder;
import com.talnolio.xrebel.util.NoConflict;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Recognizes generated dynamic proxies and known pool, container and logging wrappers around JDBC
 * objects by class name prefix.
 */
public class ProxyClassFilter {

	private final static String[] proxyClassPrefixes = {
			"com/sun/proxy/$Proxy", "$Proxy", // dynamic proxy class name conventions
			NoConflict.unshadedResource("com/ibm", "ws/rsadapter/jdbc/WSJdbc"),
			NoConflict.unshadedResource("org/apache", "commons/dbcp2/"),
			NoConflict.unshadedResource("org/apache", "commons/dbcp/"),
			NoConflict.unshadedResource("org/apache", "openjpa/jdbc"),
			NoConflict.unshadedResource("org/apache", "openjpa/lib/jdbc"),
			NoConflict.unshadedResource("com/mchange", "v2/c3p0/"),
			NoConflict.unshadedResource("net/sf", "log4jdbc/"),
			NoConflict.unshadedResource("org/jboss", "resource/adapter/jdbc/"),
			NoConflict.unshadedResource("com/sun", "gjc/spi/jdbc40/"), // glassfish
			NoConflict.unshadedResource("org/apache", "tomcat/dbcp/dbcp/"),
			NoConflict.unshadedResource("org/ofbiz", "core/entity/jdbc/interceptors/"),
			NoConflict.unshadedResource("bitronix/tm", "resource/jdbc/proxy/"),
			NoConflict.unshadedResource("railo/runtime", "db/driver/ConnectionProxy"), // Coldfusion proxies that look like classes
			NoConflict.unshadedResource("railo/runtime", "db/driver/StatementProxy"),
			NoConflict.unshadedResource("railo/runtime", "db/driver/PreparedStatementProxy"),
	};

	/**
	 * Both the interface names and the extra class names become roots of the hierarchy check.
	 */
	public static ClassHierarchyBuilder createHierarchyBuilder(Class<?>[] interfaceNames, String[] classNames) {
		List<String> stringTargetClasses = new ArrayList<String>();
		for (Class<?> targetClass : interfaceNames) {
			stringTargetClasses.add(targetClass.getName());
		}
		Collections.addAll(stringTargetClasses, classNames);

		return new ClassHierarchyBuilder(stringTargetClasses);
	}

	/**
	 * Names are in slash form; a null name is never treated as a proxy.
	 */
	public static boolean isJdbcProxy(String className) {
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
