/*
 * Chains several Javassist class paths and answers each lookup from the first path that returns a
 * result, in list order.
 */
package com.talnolio.xrebel.cbp;

import com.talnolio.xrebel.bundled.javassist.ClassPath;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class CompositeClassPath implements ClassPath {
	public final List<ClassPath> paths;

	public CompositeClassPath(List<ClassPath> paths) {
		this.paths = paths;
	}

	@Override
	public void close() {
		for (ClassPath path : paths) {
			path.close();
		}
	}

	@Override
	public InputStream openClassfile(String classname) throws NotFoundException {

		for (ClassPath path : paths) {
			// A NotFoundException from one path only moves the search on; when every path fails,
			// null is returned rather than throwing.
			try {
				InputStream optionalInputStream = path.openClassfile(classname);
				if (optionalInputStream != null) {
					return optionalInputStream;
				}
			}
			catch (NotFoundException ignore) {
				;
			}
		}

		return null;
	}

	@Override
	public URL find(String resourceName) {
		for (ClassPath path : paths) {
			URL url = path.find(resourceName);
			if (url != null) {
				return url;
			}
		}
		return null;
	}
}
