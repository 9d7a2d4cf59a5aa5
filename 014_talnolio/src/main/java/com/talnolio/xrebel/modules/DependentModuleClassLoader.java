/*
 * A URLClassLoader that starts with no URLs and makes addURL public, so jars can be added after it
 * is created.
 */
package com.talnolio.xrebel.modules;

import java.net.URL;
import java.net.URLClassLoader;

public class DependentModuleClassLoader extends URLClassLoader {

	public DependentModuleClassLoader(ClassLoader parent) {
		super(new URL[0], parent);
	}
	
	@Override
	public void addURL(URL url) {
		super.addURL(url);
	}

}
