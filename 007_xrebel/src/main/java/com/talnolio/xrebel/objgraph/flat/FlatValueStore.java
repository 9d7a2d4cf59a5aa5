/*
 * Attaches an int and a long to object indices. put appends both values to parallel vectors and
 * maps the object index to their shared position in an IntMultiMap. getInt and getLong read back
 * through that position, returning 0 when the map gives a negative position.
 */
package com.talnolio.xrebel.objgraph.flat;

import com.talnolio.xrebel.collections.IntMultiMap;
import com.talnolio.xrebel.memblock.IntVector;
import com.talnolio.xrebel.memblock.LongVector;
import com.talnolio.xrebel.memblock.MemManager;
import com.talnolio.xrebel.memblock.MemRegion;

import java.util.Arrays;

public final class FlatValueStore implements MemRegion {

	public final long[][] longRows;

	public final int[] rowIndex;

	private final IntMultiMap indexMap;

	private final IntVector intValues;

	private final LongVector longValues;

	public FlatValueStore(int objectCount, MemManager memManager) {
		longRows = new long[objectCount][];
		rowIndex = new int[objectCount];
		Arrays.fill(rowIndex, -1);
		// Every row starts at -1 except object 0's, which starts at 0, so objectCount must be at
		// least 1.
		rowIndex[0] = 0;
		indexMap = new IntMultiMap(16);
		intValues = new IntVector(memManager, 16);
		longValues = new LongVector(memManager, 16);
	}

	public void put(final int objectIndex, final int intValue, final long longValue) {
		intValues.add(intValue);
		longValues.add(longValue);
		int index = intValues.size()-1;
		indexMap.put(objectIndex, index);
	}

	public int getInt(final int objectIndex) {
		int index = indexMap.get(objectIndex);
		return (index > -1) ? intValues.get(index) : 0;
	}

	public long getLong(final int objectIndex) {
		int index = indexMap.get(objectIndex);
		return (index > -1) ? longValues.get(index) : 0;
	}

	@Override
	public void trim() {
		this.intValues.trim();
		this.longValues.trim();
	}

	@Override
	public long getMemoryUsage() {
		// Only the two vectors are counted; longRows and rowIndex are not.
		return intValues.getMemoryUsage() + longValues.getMemoryUsage();
	}

}
