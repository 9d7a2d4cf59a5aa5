/*
 * Loads web resource text either from a configured override directory or from the system class
 * path under the web-resources package.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.XRex;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

@Singleton
public class ResourceLocator {

	private static final Logger log = LoggerFactory.getLogger("ResourceLocator");

	private final File overrideDirectory;

	@Inject
	public ResourceLocator(RebelConfiguration configuration) {
		overrideDirectory = configuration.webResourcesDir;
	}

	/**
	 * A missing class path resource raises IllegalArgumentException, which the IOException handler
	 * does not wrap; read failures are rethrown through XRex.error.
	 */
	public String loadResourceText(String path) {
		try {
			URL url = findResource(path);
			if (url == null) {
				throw new IllegalArgumentException("Resource not found: " + path);
			}

			return StreamUtils.readAll(url.openStream());
		} catch (IOException e) {
			throw XRex.error("Error loading resource: " + path, e);
		}
	}

	public URL findResource(String path) {
		URL resource = null;

		// With an override directory a file URL is built whether or not the file exists, so a
		// missing file surfaces as an IOException from openStream rather than a null, and the
		// class path is never consulted.
		if (overrideDirectory != null) {
			try {
				resource = new File(overrideDirectory, path).toURI().toURL();
			} catch (MalformedURLException e) {
				log.error("Error overriding resource", e);
			}
		} else {
			resource = ClassLoader.getSystemResource("com/talnolio/xrebel/web-resources/" + path);
		}
		return resource;
	}
}
