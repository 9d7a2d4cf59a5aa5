package com.talnolio.xrebel.sdk;

import com.talnolio.xrebel.util.ResourceUtils;

import java.io.File;
import java.net.URL;

/**
 * Locates the XRebel jar.
 */
public abstract class XRebelJar {
	/**
	 * Resolved once at class load; stays null when this class was not loaded from a jar.
	 */
	private static final File rebelJar = getJarFileForClass(XRebelJar.class);

	public static File getRebelJarPath() {
		return rebelJar;
	}

	/**
	 * Get the home folder for this instance of XRebel
	 * @return java.io.File home folder or null if this SDK is not running with XRebel.
	 */
	public static File getRebelHomeDir() {
		if (rebelJar == null) {
			return null;
		} else {
			return rebelJar.getParentFile();
		}
	}

	private static File getJarFileForClass(final Class<?> clazz) {
		URL url = getUrlForClass(clazz);
		return getJarFileForURL(url);
	}

	private static URL getUrlForClass(final Class<?> clazz) {
		ClassLoader loader = clazz.getClassLoader();
		if (loader == null) {
			loader = ClassLoader.getSystemClassLoader();
		}
		String res = clazz.getName().replace('.', '/') + ".class";

		// loader can no longer be null here after the fallback above, so the getResource branch is
		// the one taken.
		return loader == null ? ClassLoader.getSystemResource(res) : loader.getResource(clazz.getName().replace('.', '/') + ".class");
	}

	private static File getJarFileForURL(final URL url) {
		if (url != null && ResourceUtils.isJarURL(url)) {
			// A jar URL points at an entry inside the jar; extracting the jar file URL yields the
			// archive itself.
			return ResourceUtils.getFile(ResourceUtils.extractJarFileURL(url));
		} else {
			return null;
		}
	}

	/**
	 * Returns the last time that the rebel jar was modified.
	 *
	 * @return last modification time of the rebel jar.
	 */
	public static long lastModified() {
		// Throws NullPointerException when the class was not loaded from a jar, since rebelJar is
		// then null.
		return rebelJar.lastModified();
	}

}
