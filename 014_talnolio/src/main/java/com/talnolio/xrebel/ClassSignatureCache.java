package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.util.BoundedLinkedHashMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Per-ClassLoader cache of method signatures keyed by internal class name.
 */
@Singleton
public class ClassSignatureCache {

	/**
	 * This is a plain HashMap guarded by this object's lock; it
	 * also holds strong references to loaders.
	 */
	private final Map<ClassLoader, Map<String, Set<MethodSignature>>> loaderCaches = new HashMap<ClassLoader, Map<String, Set<MethodSignature>>>();

	public synchronized Map<String, Set<MethodSignature>> getLoaderCache(ClassLoader loader) {
		Map<String, Set<MethodSignature>> map = loaderCaches.get(loader);
		// Only the inner maps are synchronized and size-bounded, at 5000 class entries per loader.
		if (map == null) {
			// synchronized map keeping at most 5000 entries
			map = Collections.synchronizedMap(new BoundedLinkedHashMap<String, Set<MethodSignature>>(5000));
			loaderCaches.put(loader, map);
		}
		return map;
	}

	/**
	 * Returns the first non-null set found, starting at caller and moving up through getParent; it
	 * returns null when none is found.
	 */
	public Set<MethodSignature> findSignatures(ClassLoader caller, String name) {
		ClassLoader loader = caller;
		Set<MethodSignature> s;

		// walk up the loader hierarchy until signatures are found
		do {
			s = lookupSignatures(loader, name);
			// A null caller is looked up once and ends the walk, since it has no parent to visit.
			loader = loader != null ? loader.getParent() : null;
		} while (loader != null && s == null);

		return s;
	}

	private synchronized Set<MethodSignature> lookupSignatures(ClassLoader loader, String name) {
		Map<String, Set<MethodSignature>> loaderCache = loaderCaches.get(loader);
		return loaderCache != null ? loaderCache.get(name) : null;
	}

}
