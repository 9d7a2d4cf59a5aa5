/*
 * Grows the parallel arrays that a FlatGraph reads while a graph walk adds objects, edges and
 * primitives. addObject deduplicates by identity, flattens each new object into a repr, and
 * records its parent and shallow size. addEdges reserves a slice of edges for setEdge to fill, and
 * addPrimitive returns a negative handle. computeSizes rolls sizes up into parents, then build
 * trims each array to its used length and returns the graph plus a FlatConfig of the counts
 * reached.
 */
package com.talnolio.xrebel.objgraph.flat;

import com.talnolio.xrebel.ArrayGrowth;
import com.talnolio.xrebel.ObjectPredicate;
import com.talnolio.xrebel.ObjectSizer;
import com.talnolio.xrebel.ReflectiveFieldCache;
import com.talnolio.xrebel.ScratchAllocator;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.collections.IdentityIndex;
import com.talnolio.xrebel.memblock.IntArray;
import com.talnolio.xrebel.memblock.LongArray;
import com.talnolio.xrebel.memblock.MemManager;
import com.talnolio.xrebel.memblock.hetero.OffHeapStore;
import com.talnolio.xrebel.og.flat.newrepr.ClassNameRegistry;
import com.talnolio.xrebel.og.flat.newrepr.FlatObjectRepr;
import com.talnolio.xrebel.og.flat.newrepr.FlatObjectReprArray;
import com.talnolio.xrebel.og.flat.newrepr.ObjectFlattener;
import com.talnolio.xrebel.util.tuple.Pair;

import sun.misc.Unsafe;

@SuppressWarnings({"javadoc","unused"})
public final class FlatGraphBuilder {

	Object[] objects;

	FlatObjectReprArray reprs;

	IntArray parents;

	LongArray sizes;

	IntArray edgeOffsets;

	IntArray edges;

	String[][] edgeNames;

	Object[] primitives;

	// Index of the last added object; -1 means empty, so the first addObject gets index 0.
	int objectCount = -1;

	int primitiveCount;

	private final ConstantPool constantPool;

	private final ObjectPredicate nameResolver;

	private final IdentityIndex identityMap;

	private final ObjectSizer sizeCalculator;

	long buildMillis = 0;

	final ObjectFlattener reprBuilder;

	// One repr is reused for every addObject: flatten fills it and it is then stored at the new
	// object's slot.
	private final FlatObjectRepr scratchRepr;

	public FlatGraphBuilder(FlatConfig config, ObjectPredicate nameResolver, ObjectSizer sizeCalculator, MemManager memManager,
			ClassNameRegistry classNames, Unsafe hack, RebelConfiguration conf) {
		OffHeapStore store  =new OffHeapStore(hack, memManager, config.storeChunkSize, config.storeLimit);
		this.reprBuilder = new ObjectFlattener(classNames, store, nameResolver, hack, conf.objectGraphOptions);
		this.scratchRepr = new FlatObjectRepr(reprBuilder.store, reprBuilder.classNames);
		int objectCount = config.objectCapacity;
		this.objects = new Object[objectCount];
		this.reprs = new FlatObjectReprArray(memManager, objectCount, reprBuilder.store, reprBuilder.classNames);
		this.parents = new IntArray(memManager, objectCount);
		this.sizes = new LongArray(memManager, objectCount);
		this.edgeOffsets = new IntArray(memManager, objectCount+1);
		// Object 0's edge slice starts at edge 0; addEdges builds each later offset from the one
		// before it.
		edgeOffsets.set(0, 0);
		this.edges = new IntArray(memManager, config.edgeCapacity);
		this.edgeNames = new String[objectCount][];
		this.nameResolver = nameResolver;
		this.identityMap = new IdentityIndex(config.mapCapacity);
		this.sizeCalculator = sizeCalculator;
		this.constantPool = ConstantPools.PREDEFINED;
		final Object[] constants = constantPool.toArray();
		this.primitives = new Object[Math.max(config.primitiveCapacity, constants.length)];
		System.arraycopy(constants, 0, primitives, 0, constants.length);
		// primitiveCount is the last used slot, so with three constants it is 2 and the first
		// added primitive lands in slot 3 with handle -4.
		this.primitiveCount = constants.length-1;
	}

	public boolean hasFlag(final int index) {
		return (reprs.getFlags(index) & 0x0100) != 0;
	}

	public int addPrimitive(Object primitive) {
		// predefined constants are addressed by their pool index
		int symbolicIndex = this.constantPool.indexOf(primitive);
		if (symbolicIndex > -1) {
			// Pool constants are never stored again; their handle comes straight from the pool
			// index.
			return -1-symbolicIndex;
		}
		int newCapacity = ArrayGrowth.growCapacity(primitives, this.primitiveCount + 1);
		int index = ++this.primitiveCount;
		if (newCapacity > -1) {
			primitives = ArrayGrowth.copyArray(primitives, new Object[newCapacity]);
		}
		// Values outside the pool are not deduplicated: adding the same one twice uses two slots.
		primitives[index] = primitive;
		return -1-index;
	}

	public int addObject(Object object, int parent) {
		if (object == null) {
			return -1;
		}
		int existingHandle = identityMap.get(object);
		if (existingHandle != -1) {
			// A repeat visit returns the first index with HandleBits.addTag applied, instead of
			// adding the object again.
			return HandleBits.addTag(existingHandle);
		}
		growObjects();

		int index = ++objectCount;
		objects[index] = object;
		reprBuilder.flatten(scratchRepr, object);
		reprs.set(index, scratchRepr);

		parents.set(index, parent);
		if (scratchRepr.isUnstored()) {
			setSize(index, 0);
		} else {
			long size = sizeCalculator.sizeOf(object);
			setSize(index, size);
		}
		identityMap.put(object, index);
		return index;
	}

	public int addEdges(int index, int childCount) {
		// Reads this object's start offset, so addEdges must already have run for index-1. With
		// edgeOffsets[3]=10 and childCount 4, it sets edgeOffsets[4]=14 and returns 10, and the
		// caller fills slots 10 to 13 with setEdge.
		int offset = edgeOffsets.get(index);
		int newCapacity = offset + childCount;
		edgeOffsets.set(index+1, newCapacity);
		growEdges(newCapacity);
		return offset;
	}

	void growObjects() {
		// All per-object arrays grow together so they stay parallel; edgeOffsets keeps its one
		// extra slot.
		int newCapacity = ArrayGrowth.growCapacity(objects, objectCount + 1);
		if (newCapacity > -1) {
			long start = System.currentTimeMillis();
			objects = ArrayGrowth.copyArray(objects, new Object[newCapacity]);
			reprs = reprs.subArray(newCapacity);
			parents = parents.copyOf(newCapacity);
			sizes = sizes.copyOf(newCapacity);
			edgeOffsets = edgeOffsets.copyOf(newCapacity+1);
			edgeNames = ArrayGrowth.copyArray(edgeNames, new String[newCapacity][]);
			long end = System.currentTimeMillis();
			buildMillis += (end - start);
		}
	}

	void growEdges(final int minimum) {
		int newCapacity = ArrayGrowth.nextCapacity(edges.length, minimum);
		if (newCapacity > -1) {
			long start = System.currentTimeMillis();
			edges = edges.copyOf(newCapacity);
			long end = System.currentTimeMillis();
			buildMillis += (end - start);
		}
	}

	public void computeSizes() {
		// Runs from the last index down to 1, adding each size into its parent. This gives subtree
		// totals when every parent has a lower index than its children: with the chain 0<-1<-2 and
		// sizes 8, 16 and 24, object 1 becomes 40 and object 0 becomes 48. Negative parents are
		// skipped, and a second run adds the sums again.
		for (int index = this.objectCount; index > 0; --index) {
			int parent = this.parents.get(index);
			if (parent >= 0) {
				this.setSize(parent, this.getSize(parent) + this.getSize(index));
			}
		}
	}

	public long getSize(int index) {
		return sizes.get(index);
	}

	public void setSize(int index, long size) {
		this.sizes.set(index, size);
	}

	public void setEdge(int index, int handle) {
		edges.set(index, handle);
	}

	public RetainedSizeCalculator newWriter(ScratchAllocator allocator, ReflectiveFieldCache fieldCache) {
		return new RetainedSizeCalculator(allocator, this.sizeCalculator, identityMap, nameResolver, fieldCache);
	}

	public Pair<FlatGraph,FlatConfig> build() {
		// actualObjectCount counts distinct identities and becomes the next mapCapacity;
		// objectCount turns the last index into a length.
		int actualObjectCount = identityMap.size();
		int objectCount = this.objectCount + 1;
		this.reprs = this.reprs.subArray(objectCount);
		this.parents = this.parents.copyOf(objectCount);
		this.sizes = this.sizes.copyOf(objectCount);
		this.edgeOffsets = this.edgeOffsets.copyOf(objectCount+1);
		this.edgeNames = ArrayGrowth.copyArrayInto(this.edgeNames, new String[objectCount][]);
		int primCount = this.primitiveCount+1;
		this.primitives = ArrayGrowth.copyArrayInto(this.primitives, new Object[primCount]);
		// The end offset of the last object equals the number of edges written.
		int edgeCount = this.edgeOffsets.get(objectCount);
		this.edges = this.edges.copyOf(edgeCount);
		return Pair.of(
				new FlatGraph(this),
				new FlatConfig(objectCount, edgeCount, primCount, actualObjectCount,
						this.reprBuilder.store.getCount(), this.reprBuilder.store.getUsedBytes(), this.buildMillis));
	}

}
