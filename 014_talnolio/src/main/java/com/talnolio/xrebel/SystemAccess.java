/*
 * Reads system properties, environment variables and file attributes through
 * Privileged.runPrivileged, so each JDK call runs under whichever PrivilegedRunner is active. Each
 * action's run just delegates to its perform method.
 */
package com.talnolio.xrebel;

import java.io.File;
import java.security.PrivilegedAction;
import java.util.Properties;

public class SystemAccess {
	/**
	 * @return system properties of this JVM.
	 */
	public static Properties getSystemProperties() {
		// Returns the JVM's live Properties object, so changes made to it change the system
		// properties.
		return Privileged.runPrivileged(new PrivilegedAction<Properties>() {
			public Properties perform() {
				return System.getProperties();
			}

			public Properties run() {
				return perform();
			}
		});
	}

	/**
	 * @return A String containing the system property value for the given property name, or null if the property is not found.
	 */
	public static String getSystemProperty(final String name) {
		return Privileged.runPrivileged(new PrivilegedAction<String>() {
			public String perform() {
				return System.getProperty(name);
			}

			public String run() {
				return perform();
			}
		});
	}

	/**
	 * Null when the variable is not defined, as System.getenv returns.
	 */
	public static String getEnvironmentVariable(final String name) {
		return Privileged.runPrivileged(new PrivilegedAction<String>() {
			public String perform() {
				return System.getenv(name);
			}

			public String run() {
				return perform();
			}
		});
	}

	public static boolean isFile(final File file) {
		// The Boolean result is unboxed. isFile is false for directories and missing paths.
		return Privileged.runPrivileged(new PrivilegedAction<Boolean>() {
			public Boolean perform() {
				return file.isFile();
			}

			public Boolean run() {
				return perform();
			}
		}).booleanValue();
	}

	public static boolean canWrite(final File file) {
		return Privileged.runPrivileged(new PrivilegedAction<Boolean>() {
			public Boolean perform() {
				return file.canWrite();
			}

			public Boolean run() {
				return perform();
			}
		}).booleanValue();
	}
}
