/*
 * Carries the sizing limits for a FlatGraphBuilder, and build() returns one filled with the counts
 * actually reached, which can size a later build.
 */
package com.talnolio.xrebel.objgraph.flat;

@SuppressWarnings("javadoc")
public class FlatConfig {

	public static final FlatConfig DEFAULT = new FlatConfig(1024, 4096, 1024, 1024, 1024, 1024*1024, 0);

	public final int objectCapacity;

	public final int edgeCapacity;

	public final int primitiveCapacity;

	public final int mapCapacity;

	public final int storeChunkSize;

	public final long storeLimit;

	public final long buildMillis;

	/**
	 * Every value except buildMillis is floored at 16, so passing 0 for any capacity yields 16.
	 */
	public FlatConfig(int objectCapacity, int edgeCapacity, int primitiveCapacity, int mapCapacity, int storeChunkSize, long storeLimit, long buildMillis) {
		this.objectCapacity = Math.max(16, objectCapacity);
		this.edgeCapacity = Math.max(16, edgeCapacity);
		this.primitiveCapacity = Math.max(16, primitiveCapacity);
		this.mapCapacity = Math.max(16, mapCapacity);
		this.storeChunkSize = Math.max(16, storeChunkSize);
		this.storeLimit = Math.max(16, storeLimit);
		this.buildMillis = buildMillis;
	}

}
