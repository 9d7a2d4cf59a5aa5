/*
 * Gives read access to an object graph stored as parallel per-object arrays: reprs, parents and
 * sizes share one object index. Object i's outgoing edges sit in edges between edgeOffsets[i] and
 * edgeOffsets[i+1], and edgeNames[i] gives their labels. Each edge holds a handle whose HandleBits
 * tag tells getValueAt whether it is an object index, a tagged link to one, or a primitive in the
 * primitives table. Both constructors adopt the source's arrays by reference, and toFrozen trims
 * them and hands them to a FlatObjectStore.
 */
package com.talnolio.xrebel.objgraph.flat;

import com.talnolio.xrebel.PageNode;
import com.talnolio.xrebel.memblock.IntArray;
import com.talnolio.xrebel.memblock.LongArray;
import com.talnolio.xrebel.memblock.MemManager;
import com.talnolio.xrebel.memblock.MemRegion;
import com.talnolio.xrebel.og.flat.newrepr.FlatObjectRepr;
import com.talnolio.xrebel.og.flat.newrepr.FlatObjectReprArray;
import com.talnolio.xrebel.og.flat.newrepr.FlatObjectReprs;
import com.talnolio.xrebel.og.flat.newrepr.FlatRepr;
import com.talnolio.xrebel.og.flat.newrepr.ReprReference;

public final class FlatGraph implements MemRegion, FlatReprSource {

	public final FlatObjectReprArray objects;

	public final IntArray parents;

	public final LongArray sizes;

	public final IntArray edgeOffsets;

	public final IntArray edges;

	/**
	 * Holds one label array per object, parallel to its edge slice; a null entry makes
	 * FlatChildren label edges by position.
	 */
	public final String[][] edgeNames;

	public final Object[] primitives;

	public final FlatObjectReprs reprs;

	public FlatGraph(OGStackSerialized data) {
		super();
		this.objects = data.flatObjects;
		this.parents = data.parents;
		this.sizes = data.sizes;
		this.edgeOffsets = data.edgeIndex;
		this.edges = data.flatEdges;
		this.edgeNames = data.edgeNames;
		this.primitives = data.primitives;
		this.reprs = data.flatReprs;
	}

	public FlatGraph(FlatGraphBuilder builder) {
		super();
		this.objects = builder.reprs;
		this.parents = builder.parents;
		this.sizes = builder.sizes;
		this.edgeOffsets = builder.edgeOffsets;
		this.edges = builder.edges;
		this.edgeNames = builder.edgeNames;
		this.primitives = builder.primitives;
		this.reprs = builder.reprBuilder.newReprs();
	}

	@Override
	public FlatObjectRepr getRepr(int index) {
		return objects.get(index);
	}

	/**
	 * Reads the hash kept in the repr array, not the parents array that getParent uses.
	 */
	public int getReprParent(int index) {
		return objects.getHash(index);
	}

	public void setRepr(int index, FlatObjectRepr repr) {
		objects.set(index, repr);
	}

	public Object getPrimitive(int index) {
		// negative handles point into the primitive table
		if (HandleBits.isSpecial(index)) {
			// Handle -1 reads slot 0 and -3 reads slot 2, the inverse of the -1-index handles that
			// FlatGraphBuilder.addPrimitive returns.
			return primitives[-1 - index];
		}
		return null;
	}

	public long getSize(int index) {
		return sizes.get(index);
	}

	public void setSize(int index, long size) {
		sizes.set(index, size);
	}

	public int getParent(int index) {
		return parents.get(index);
	}

	public void setParent(int index, int newParent) {
		parents.set(index, newParent);
	}

	public int getEdgeStart(int objectIndex) {
		return edgeOffsets.get(objectIndex);
	}

	public int getEdgeEnd(int objectIndex) {
		return edgeOffsets.get(objectIndex + 1);
	}

	/**
	 * Copies the object's slice; with offsets 5 and 8 this returns edges 5, 6 and 7.
	 */
	public int[] getEdges(int index) {
		int start = getEdgeStart(index);
		int end = getEdgeEnd(index);
		return edges.toArray(start, end);
	}

	public int getEdge(int index) {
		return edges.get(index);
	}

	public int getEdgeTarget(int index, int edge) {
		return edges.get(getEdgeStart(index) + edge);
	}

	/**
	 * Returns the handle stored on the named edge rather than the edge's position, or -1 when the
	 * label is absent.
	 */
	public int indexOfEdge(int index, String edgeName) {
		int edgeNameIndex = FlatChildren.indexOf(edgeName, edgeNames[index]);
		if (edgeNameIndex != -1) {
			return getEdgeTarget(index, edgeNameIndex);
		} else {
			return -1;
		}
	}

	public boolean hasEdge(int index, String edgeName) {
		return FlatChildren.contains(edgeName, edgeNames[index]);
	}

	public void compactReprs() {
		this.reprs.trim();
	}

	public FlatObjectStore toFrozen(MemManager manager) {
		parents.trim();
		compactReprs();
		// primitives and parents are not passed to the frozen store.
		return new FlatObjectStore(manager, objects, reprs, sizes, edgeOffsets, edges, edgeNames);
	}

	public FlatRepr getValueAt(int index) {
		switch (HandleBits.tagOf(index)) {
			case 0:
				return getRepr(index);
			case 1073741824:
				return getRepr(HandleBits.toggleTag(index));
			default:
				return new ReprReference(getPrimitive(index));
		}
	}

	public long getLong(int index) {
		// Only object handles carry a size; other handles read as 0.
		return HandleBits.isObjectRef(index) ? getSize(index) : 0;
	}

	public boolean hasKeyAt(int index) {
		FlatObjectRepr repr = HandleBits.isObjectRef(index) ? getRepr(index) : null;
		if (repr != null && repr.isMapEntry() && FlatLookup.hasKey(repr, this, index)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A container counts as null-valued when its child count passes the page limit; a map entry
	 * defers to its value handle, recursing through nested entries.
	 */
	public boolean isNullValue(int index) {
		FlatObjectRepr repr = HandleBits.isObjectRef(index) ? getRepr(index) : null;
		if (repr == null) {
			return false;
		}
		if (repr.isContainer()) {
			return PageNode.exceedsPageLimit(new FlatNode(this, index).getChildCount());
		} else if (repr.isMapEntry()) {
			return isNullValue(FlatLookup.getValueIndex(repr, this, index));
		} else {
			return false;
		}
	}

	@Override
	public void trim() {
		objects.trim();
		// reprs is flushed here rather than trimmed, unlike in compactReprs.
		reprs.flush();
		parents.trim();
		sizes.trim();
		edgeOffsets.trim();
		edges.trim();
	}

	@Override
	public long getMemoryUsage() {
		// edgeNames and primitives are plain heap arrays and are not counted.
		return objects.getMemoryUsage() + reprs.getSize() + parents.getMemoryUsage() + sizes.getMemoryUsage() + edgeOffsets.getMemoryUsage() + edges.getMemoryUsage();
	}

	public int getObjectCount() {
		return objects.length;
	}

	public int getPrimitiveCount() {
		return primitives.length;
	}

}
