/*
 * Builds a flat graph from a seed object in one breadth-first pass. visitReference registers each
 * referenced object with the builder, and snapshot visits builder slots in order while their count
 * keeps growing, turning each object's fields or elements into edges. Each object-ref registration
 * adds its size to totalSize, and crossing thresholdBytes throws SnapshotThresholdCrossed, ending
 * the pass. After the loop the scratch memory is released and builder.finish completes the result.
 */
package com.talnolio.xrebel.objgraph.flat;

import com.talnolio.xrebel.objectgraph.flat.SnapshotThresholdCrossed;
import com.talnolio.xrebel.ObjectPredicate;
import com.talnolio.xrebel.ObjectSizer;
import com.talnolio.xrebel.ReflectiveFieldCache;
import com.talnolio.xrebel.ScratchAllocator;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.memblock.MemManager;
import com.talnolio.xrebel.og.flat.newrepr.ClassNameRegistry;
import com.talnolio.xrebel.util.tuple.Pair;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

public final class SinglePass {
  private final FlatGraphBuilder builder;
  private final ReflectiveFieldCache fieldCache;
  private final ScratchAllocator scratch;
  public long startMillis, endMillis;  // timing of the final build step in snapshot()
  public long totalSize; // running total of heap bytes accumulated during the pass
  private final long thresholdBytes;   // abort threshold; negative = unlimited
  
   public SinglePass(RebelConfiguration cfg, FlatConfig flatConfig, ObjectPredicate sizeable, ObjectSizer sizer, ReflectiveFieldCache fieldCache, MemManager memMan, ClassNameRegistry names, Unsafe unsafe) {
    this.builder = new FlatGraphBuilder(flatConfig, sizeable, sizer, memMan, names, unsafe, cfg);
    this.fieldCache = fieldCache;
    this.scratch = new ScratchAllocator(memMan, 2, 1024L);
    // Example: a limit of 10 MB gives 10485760 bytes.
    this.thresholdBytes = (long)cfg.snapshotLimitMb * 1024L * 1024L;
  }

  public Pair<FlatGraph, FlatConfig> snapshot(Object seed) {
    visitReference(null, -1, seed);
    // objectCount is re-read on each iteration, so objects registered while visiting are visited
    // too.
    for (int i = 0; i <= builder.objectCount; i++) visit(i);
    scratch.release();
    startMillis = System.currentTimeMillis();
    builder.finish();
    endMillis = System.currentTimeMillis();
    return builder.result();
  }

  private void visit(int objectIndex) {
    Object obj = builder.objects[objectIndex];
    // drop the reference once the object is visited
    builder.objects[objectIndex] = null;
    Class<?> type = obj.getClass();

    // A flagged object gets an empty edge range, and its fields are not read.
    if (builder.hasFlag(objectIndex)) {
      builder.addEdges(objectIndex, 0);
    } else if (builder.reprBuilder.isCollapsed(type)) {
      long directSize = builder.getSize(objectIndex);
      RetainedSizeCalculator calculator = builder.newWriter(scratch, fieldCache);
      long totalSize = calculator.compute(obj, directSize);
      // Resetting after each object lets the next calculator reuse the scratch memory.
      scratch.reset();
      builder.setSize(objectIndex, totalSize);
      addSize(totalSize - directSize);
      builder.addEdges(objectIndex, 0);
    } else if (type.isArray()) {
      visitArray(objectIndex, obj, type);
    } else if (builder.reprBuilder.isSkipped(type)) {
      builder.addEdges(objectIndex, 0);
    } else {
      visitFields(objectIndex, obj, type);
    }
  }

  private void visitFields(int objectIndex, Object obj, Class<?> type) {
    try {
      Field[] fields = fieldCache.getFields(type);
      builder.edgeNames[objectIndex] = fieldCache.getFieldNames(type);
      int numFields = fields.length;
      int start = builder.addEdges(objectIndex, numFields);
      for (int i = 0; i < numFields; i++) {
        Field f = fields[i];
        // Primitive fields become primitive values in the builder, and reference fields become
        // edges to registered objects.
        int ref = f.getType().isPrimitive()
            ? builder.addPrimitive(f.get(obj))
            : visitReference(obj, objectIndex, f.get(obj));
        builder.setEdge(start + i, ref);
      }
    } catch (IllegalArgumentException e) {
      builder.addEdges(objectIndex, 0);
    } catch (IllegalAccessException e) {
      builder.addEdges(objectIndex, 0);
    }
  }

  private void visitArray(int objectIndex, Object obj, Class<?> type) {
    if (!type.getComponentType().isPrimitive()) {
      Object[] values = (Object[]) obj;
      int len = values.length;
      int start = builder.addEdges(objectIndex, len);
      for (int i = 0; i < len; i++) {
        builder.setEdge(start + i, visitReference(obj, objectIndex, values[i]));
      }
    } else {
      builder.addEdges(objectIndex, 0);
    }
  }

  private int visitReference(Object source, int sourceIndex, Object obj) {
    // A self-reference gives -1 and is not registered.
    if (obj != source) {
      int ref = builder.addObject(obj, sourceIndex);
      // Only an object-ref result adds size; handle or special results leave the total unchanged.
      if (HandleBits.isObjectRef(ref)) addSize(builder.getSize(ref));
      return ref;
    }
    return -1;
  }

  private void addSize(long value) {
    totalSize += value;
    // A negative threshold never triggers.
    if (thresholdBytes >= 0L && totalSize > thresholdBytes) {
      throw new SnapshotThresholdCrossed(totalSize, thresholdBytes);
    }
  }
}
