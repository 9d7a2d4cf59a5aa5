package com.talnolio.xrebel;

import java.util.Iterator;
import java.util.Set;

/**
 * Buffers added strings until they are drained into a target set.
 */
public class PendingStringSet {
	private final Set<String> items = SetFactory.newSet();

	public void add(String s) {
		items.add(s);
	}

	/**
	 * Moves the values from this set into the 'target' set.
	 *
	 * @param target  destination where new values should be added
	 * @return true if the target set was modified
	 */
	public boolean drainTo(Set<String> target) {
		boolean mod = false;
		// Removing each element through the iterator empties this set as it goes, so values
		// already present in the target are dropped too.
		for (Iterator<String> it = items.iterator(); it.hasNext(); ) {
			// Uses |= rather than || so that every item is added even after mod becomes true.
			mod |= target.add(it.next());
			it.remove();
		}
		return mod;
	}

	public Set<String> snapshot() {
		return SetFactory.copyOf(items);
	}

}
