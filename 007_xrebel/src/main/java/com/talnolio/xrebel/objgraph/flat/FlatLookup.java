/*
 * Reads map-entry objects, whose key and value sit on edges named by the repr's key and value
 * labels. An entry's key counts as defined when its key edge holds an object handle whose repr is
 * a string, as isDefined checks. With a defined key, the child queries answer for the value
 * object, so the entry is shown through its value; otherwise the entry shows two children, key
 * then value. getValueIndexFromNode applies the same key test to a frozen FlatObjectStore.
 */
package com.talnolio.xrebel.objgraph.flat;

import com.talnolio.xrebel.EntryRef;
import com.talnolio.xrebel.FlatEntry;
import com.talnolio.xrebel.og.flat.newrepr.FlatObjectRepr;
import com.talnolio.xrebel.og.flat.newrepr.FlatRepr;

import java.util.ArrayList;
import java.util.List;

public class FlatLookup {

	/**
	 * Labels for the two-child view, in the same key-then-value order as getEdgeIndexPair.
	 */
	public static final String[] KEY_VALUE = { "key", "value" };

	public static int getValueIndexFromNode(FlatObjectRepr repr, FlatObjectStore store, int index) {
		// Looks up the key label in the frozen store's per-object strings and reads the handle at
		// that position.
		boolean hasKeyToken = isDefined(store, store.getIntAt(index, FlatChildren.indexOf(repr.getKeyLabel(), store.strings[index])));

		if (hasKeyToken) {
			return store.getIntAt(index, FlatChildren.indexOf(repr.getValueLabel(), store.strings[index]));
		} else {
			return -1;
		}
	}

	public static int getValueIndex(FlatObjectRepr repr, FlatGraph store, int index) {
		if (isDefined(store, store.getEdgeTarget(index, FlatChildren.indexOf(repr.getKeyLabel(), store.edgeNames[index])))) {
			return store.getEdgeTarget(index, FlatChildren.indexOf(repr.getValueLabel(), store.edgeNames[index]));
		} else {
			return -1;
		}
	}

	/**
	 * Skips the key test and decodes the value handle directly through FlatGraph.getValueAt.
	 */
	public static FlatRepr getValueRepr(FlatObjectRepr repr, FlatGraph store, int index) {
		return store.getValueAt(store.getEdgeTarget(index, FlatChildren.indexOf(repr.getValueLabel(), store.edgeNames[index])));
	}

	public static boolean hasKey(FlatObjectRepr repr, FlatGraph store, int index) {
		if (isDefined(store, store.getEdgeTarget(index, FlatChildren.indexOf(repr.getKeyLabel(), store.edgeNames[index])))) {
			return true;
		} else {
			return false;
		}
	}

	public static List<EntryRef> getChildren(FlatObjectRepr repr, FlatNode flatNode, FlatValueStore flatValues) {

		FlatGraph flatStore = flatNode.store;
		int index = flatNode.index;

		int keyIndex = FlatChildren.indexOf(repr.getKeyLabel(), flatStore.edgeNames[index]);
		int valueIndex = FlatChildren.indexOf(repr.getValueLabel(), flatStore.edgeNames[index]);
		if (isDefined(flatStore, flatStore.getEdgeTarget(index, keyIndex))) {
			// Builds the single EntryRef for the value position and returns the entries of its
			// parent member.
			return ((EntryRef)FlatChildren.createEdgeEntries(flatStore, index, flatNode, valueIndex, valueIndex+1, null).get(0)).parent.getEntries(flatValues);
		} else {
			List<EntryRef> result = new ArrayList<EntryRef>(2);
			// Each one-slot window yields one entry, so the list holds the key entry and then the
			// value entry.
			result.addAll(FlatChildren.createEdgeEntries(flatStore, index, flatNode, keyIndex, keyIndex+1, null));
			result.addAll(FlatChildren.createEdgeEntries(flatStore, index, flatNode, valueIndex, valueIndex+1, null));
			return result;
		}
	}

	public static int[] getEdgeIndices(FlatObjectRepr repr, FlatNode flatNode) {
		FlatGraph flatStore = flatNode.store;
		int index = flatNode.index;

		int keyIndex = FlatChildren.indexOf(repr.getKeyLabel(), flatStore.edgeNames[index]);
		int valueIndex = FlatChildren.indexOf(repr.getValueLabel(), flatStore.edgeNames[index]);
		if (isDefined(flatStore, flatStore.getEdgeTarget(index, keyIndex))) {
			FlatEntry proxy = ((EntryRef)FlatChildren.createEdgeEntries(flatStore, index, flatNode, valueIndex, valueIndex+1, null).get(0)).parent;
			// Only a FlatNode exposes indices; any other parent yields null.
			if (proxy instanceof FlatNode) {
				return ((FlatNode)proxy).getIndices();
			} else {
				return null;
			}
		} else {
			// Returns the raw handles of the key and value edges, in that order.
			return new int[] {
					flatStore.getEdgeTarget(index, keyIndex),
					flatStore.getEdgeTarget(index, valueIndex)
			};
		}
	}

	public static String[] getEdgeNames(FlatObjectRepr repr, FlatGraph flatStore, int index) {
		int keyIndex = FlatChildren.indexOf(repr.getKeyLabel(), flatStore.edgeNames[index]);
		int valueIndex = FlatChildren.indexOf(repr.getValueLabel(), flatStore.edgeNames[index]);
		if (isDefined(flatStore, flatStore.getEdgeTarget(index, keyIndex))) {
			int target = flatStore.getEdgeTarget(index, valueIndex);
			// A defined key with a primitive value has no names to give, so null is returned.
			if (HandleBits.isObjectRef(target)) {
				return new FlatNode(flatStore, target).getNames();
			} else {
				return null;
			}
		} else {
			return FlatLookup.KEY_VALUE;
		}
	}

	/**
	 * Works like getEdgeIndices but tests the value handle itself, and needs only the graph rather
	 * than a FlatNode for the entry.
	 */
	public static int[] getEdgeIndexPair(FlatObjectRepr repr, FlatGraph flatStore, int index) {
		int keyIndex = FlatChildren.indexOf(repr.getKeyLabel(), flatStore.edgeNames[index]);
		int valueIndex = FlatChildren.indexOf(repr.getValueLabel(), flatStore.edgeNames[index]);
		if (isDefined(flatStore, flatStore.getEdgeTarget(index, keyIndex))) {
			int target = flatStore.getEdgeTarget(index, valueIndex);
			if (HandleBits.isObjectRef(target)) {
				return new FlatNode(flatStore, target).getIndices();
			} else {
				return null;
			}
		} else {
			return new int[] {
					flatStore.getEdgeTarget(index, keyIndex),
					flatStore.getEdgeTarget(index, valueIndex)
			};
		}
	}

	public static int getCount(FlatObjectRepr repr, FlatNode flatNode) {
		FlatGraph flatStore = flatNode.store;
		int index = flatNode.index;

		int keyIndex = FlatChildren.indexOf(repr.getKeyLabel(), flatStore.edgeNames[index]);
		int valueIndex = FlatChildren.indexOf(repr.getValueLabel(), flatStore.edgeNames[index]);
		if (isDefined(flatStore, flatStore.getEdgeTarget(index, keyIndex))) {
			return ((EntryRef)FlatChildren.createEdgeEntries(flatStore, index, flatNode, valueIndex, valueIndex+1, null).get(0)).parent.getChildCount();
		} else {
			// Counts the key and value children of the two-child view.
			return 2;
		}
	}

	public static boolean isDefined(FlatReprSource source, final int curEdge) {
		// Primitive and other non-object handles are never defined, and the repr is read only
		// after the handle check passes.
		return HandleBits.isObjectRef(curEdge) && source.getRepr(curEdge).isString();
	}

}
