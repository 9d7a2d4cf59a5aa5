/*
 * Immutable holder for a container's name and version, with an optional main class and main jar.
 */
package org.zeroturnaround.javarebel.reporting.stats;

public class UsedContainer {
	public final String name;
	public final String version;
	public final String mainClass;
	public final String mainJar;

	/**
	 * Both optional fields are left null here, so readers must null-check them.
	 */
	public UsedContainer(String name, String version) {
		this.name = name;
		this.version = version;
		this.mainClass = null;
		this.mainJar = null;
	}

	public UsedContainer(String name, String version, String mainClass, String mainJar) {
		this.name = name;
		this.version = version;
		this.mainClass = mainClass;
		this.mainJar = mainJar;
	}
}
