/*
 * Turns one flattened object's outgoing edges into EntryRef children for a window of edge
 * positions. createEdgeEntries reads the handles from the graph's edge slice for that object,
 * while createEntries takes them from a caller-supplied array. Both decode each handle by its
 * HandleBits tag into a FlatNode, a linked ValueNode or a primitive ValueNode. indexOf and
 * contains are the label lookups that FlatGraph and FlatLookup use to find a named edge.
 */
package com.talnolio.xrebel.objgraph.flat;

import com.talnolio.xrebel.EntryRef;
import com.talnolio.xrebel.GraphNode;
import com.talnolio.xrebel.LinkRepr;
import com.talnolio.xrebel.ValueNode;
import com.talnolio.xrebel.og.flat.newrepr.ReprReference;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("javadoc")
public class FlatChildren {

	public static List<EntryRef> createEdgeEntries(FlatGraph flatStore, int index, GraphNode parent, int from, int to, long[] sizes) {

		int from1 = flatStore.getEdgeStart(index);
		int to1 = flatStore.getEdgeEnd(index);

		String[] names = flatStore.edgeNames[index];

		// Clamps to the object's edge count, so with edges 10 to 14 and from=1, to=100 the loop
		// yields positions 1, 2 and 3, read from edges 11, 12 and 13. from must not exceed the
		// clamped to, or the list capacity below is negative and ArrayList throws.
		to = Math.min(to, to1-from1);

		List<EntryRef> result = new ArrayList<EntryRef>(to - from);
		for (int ixProp=from; ixProp<to; ++ixProp) {

			// names and sizes are indexed by the local position, not the global edge index;
			// without names the position itself becomes the label.
			String name = (names != null) ? names[ixProp] : Integer.toString(ixProp);

			long size = (sizes != null) ? sizes[ixProp] : 0;

			int handle = flatStore.getEdge(from1 + ixProp);

			GraphNode value;
			switch (HandleBits.tagOf(handle)) {
				case 0:
					value = new FlatNode(flatStore, handle);
					break;
				case 1073741824:
					value = new ValueNode(ixProp, parent, 0, new LinkRepr(flatStore, HandleBits.toggleTag(handle)));
					break;
				default:
					value = new ValueNode(ixProp, parent, 0, new ReprReference(flatStore.getPrimitive(handle)));
					break;
			}

			result.add(new EntryRef(value, name, size, ixProp));
		}
		return result;
	}

	public static List<EntryRef> createEntries(FlatGraph flatStore, GraphNode parent, int from, int to, int[] handles, String[] names, long[] sizes) {

		to = Math.min(to, handles.length);

		List<EntryRef> result = new ArrayList<EntryRef>(to - from);
		for (int ixProp=from; ixProp<to; ++ixProp) {

			String name = (names != null) ? names[ixProp] : Integer.toString(ixProp);

			long size = (sizes != null) ? sizes[ixProp] : 0;

			int handle = handles[ixProp];

			GraphNode value;
			switch (HandleBits.tagOf(handle)) {
				case 0:
					value = new FlatNode(flatStore, handle);
					break;
				case 1073741824:
					value = new ValueNode(ixProp, parent, 0, new LinkRepr(flatStore, HandleBits.toggleTag(handle)));
					break;
				default:
					value = new ValueNode(ixProp, parent, 0, new ReprReference(flatStore.getPrimitive(handle)));
					break;
			}

			result.add(new EntryRef(value, name, size, ixProp));
		}
		return result;
	}

	/**
	 * The first match wins and a null names array gives -1; name must be non-null once names has
	 * entries.
	 */
	public static int indexOf(String name, String[] names) {
		if (names != null) {
			for (int i=0; i<names.length;++i) {
				if (name.equals(names[i])) {
					return i;
				}
			}
		}
		return -1;
	}

	public static boolean contains(String name, String[] names) {
		if (names != null) {
			for (int i=0; i<names.length;++i) {
				if (name.equals(names[i])) {
					return true;
				}
			}
		}
		return false;
	}

}
