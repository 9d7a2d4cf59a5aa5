package com.talnolio.xrebel.sdk.protocol.internal;

import com.talnolio.xrebel.bundled.javax.annotation.Nonnull;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

public class MethodInfo {

	/**
	 * A methodId equal to this marks the root entry; isRoot compares against it.
	 */
	public static final long ROOT_ID = -1L;

	public final long methodId;

	/**
	 * Name of the class where method is located (just class name)
	 */
	@Nonnull
	public final String className;

	/**
	 * Package, where class is located.
	 */
	@Nullable
	public final String packageName;

	/**
	 * Name of called method.
	 */
	@Nonnull
	public final String methodName;

	/**
	 * Fully qualified class name.
	 */
	@Nonnull
	public final String fqnClassName;

	/**
	 * Source file name where this method is located. If none is given, it will be "Unknown source"
	 */
	@Nonnull
	public final String sourceFile;

	private static final String UNKNOWN_SRC = "Unknown source";

	// for Jackson
	private MethodInfo() {
		this.methodId = 0;
		this.packageName = null;
		this.className = null;
		this.methodName = null;
		this.fqnClassName = null;
		this.sourceFile = null;
	}

	public MethodInfo(long methodId, @Nullable String packageName, @Nonnull String className, @Nonnull String methodName, @Nullable String sourceFile) {
		this.methodId = methodId;
		this.className = className;
		this.packageName = packageName;
		this.methodName = methodName;
		// A null source file becomes "Unknown source", so sourceFile is never null after this
		// constructor.
		this.sourceFile = sourceFile == null ? UNKNOWN_SRC : sourceFile;
		// An empty package name counts as no package, so fqnClassName gets no leading dot, e.g. ""
		// and "Foo" give "Foo".
		if (packageName != null && packageName.length() > 0) {
			this.fqnClassName = packageName + "." + className;
		} else {
			this.fqnClassName = className;
		}
	}

	@Override
	public String toString() {
		// Only null drops the package prefix, so an empty package gives ".Foo.bar", unlike
		// fqnClassName.
		return (packageName != null ? packageName + "." : "") + className + "." + methodName;
	}

	public boolean isRoot() {
		return methodId == ROOT_ID;
	}

	public boolean isConstructor() {
		// "<init>" is the JVM's internal name for constructors.
		return "<init>".equals(methodName);
	}
}
