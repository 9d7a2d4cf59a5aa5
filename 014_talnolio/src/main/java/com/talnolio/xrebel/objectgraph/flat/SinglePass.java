/*
 * Walks an object graph from one root into a flat graph with ObjectWalker, adding up the sizes of
 * reached objects and stopping with SnapshotThresholdCrossed once the total passes the configured
 * limit. run registers the root and then visits walker entries by index. Each visit reserves child
 * slots for its entry and registers the entry's fields or array elements as new entries. The
 * walker's own walk then runs, and its result is returned.
 */
package com.talnolio.xrebel.objectgraph.flat;

import com.talnolio.xrebel.ClassFilter;
import com.talnolio.xrebel.FieldCache;
import com.talnolio.xrebel.ReferenceFilter;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.memblock.MemManager;
import com.talnolio.xrebel.og.flat.newrepr.ClassNameRegistry;
import com.talnolio.xrebel.util.tuple.Pair;

import java.lang.reflect.Field;

public final class SinglePass {
  private final ObjectWalker walker;
  private final FieldCache fieldCache;
  public long passStartMillis, passEndMillis;

  public long accumulatedSize;
  private final long thresholdBytes;

  public SinglePass(RebelConfiguration configuration, GraphBlacklist graph, ReferenceFilter refExclusions, ClassFilter classRules, FieldCache fieldCache, MemManager memManager, ClassNameRegistry classNameRegistry) {
    this.walker = new ObjectWalker(graph, refExclusions, classRules, memManager, classNameRegistry, configuration);
    this.fieldCache = fieldCache;
    // Megabytes to bytes: a thresholdMb of 10 gives 10,485,760; a negative setting stays negative
    // and turns the limit off.
    this.thresholdBytes = configuration.thresholdMb * 1048576L;
  }

  public Pair<FlatGraph, GraphBlacklist> run(Object root) {
    visitReference(null, -1, root);

    // walker.lastIndex is read on every iteration, so entries registered while visiting are
    // visited too.
    for (int i = 0; i <= walker.lastIndex; i++) {
      visitEntry(i);
    }

    // The timestamps cover only walker.walk, not the visiting loop above.
    passStartMillis = System.currentTimeMillis();
    walker.walk();
    passEndMillis = System.currentTimeMillis();

    return walker.result();
  }

  private void visitEntry(int i) {
    Object o = walker.objects[i];

    // Clear the slot once the object has been taken.
    walker.objects[i] = null;

    Class<?> c = o.getClass();

    if (walker.isResolved(i)) {
      // Already resolved, nothing to traverse.
      walker.reserveSlots(i, 0);
    }

    else if (walker.classRules.hasCustomSerializer(c)) {
      long sizeBefore = walker.sizeAt(i);
      // The serializer returns the entry's new size, and only the growth beyond the earlier size
      // is added to the running total.
      long sizeAfter = walker.serializerFor(fieldCache).write(o, sizeBefore);

      walker.setSize(i, sizeAfter);
      addSize(sizeAfter - sizeBefore);

      walker.reserveSlots(i, 0);
    }

    else if (c.isArray())
      visitArray(i, o, c);
    else if (!walker.classRules.isSkipped(c))
      visitFields(i, o, c);
    else
      walker.reserveSlots(i, 0);
  }

  private void visitFields(int index, Object owner, Class<?> klass) {
    try {
      Field[] fields = fieldCache.getFields(klass);

      walker.fieldNames[index] = fieldCache.getFieldNames(klass);
      int firstChild = walker.reserveSlots(index, fields.length);

      for (int i = 0; i < fields.length; i++) {
        Field f = fields[i];
        Class<?> fieldType = f.getType();

        // Primitive fields are stored through primitiveSlot, while reference fields are registered
        // as entries and counted towards the size total.
        int fieldTag = (fieldType.isPrimitive()) ? walker.primitiveSlot(f.get(owner)) : visitReference(owner, index, f.get(owner));

        walker.setSlot(firstChild + i, fieldTag);
      }
    } catch (IllegalArgumentException e) {
      walker.reserveSlots(index, 0);
    } catch (IllegalAccessException e) {
      walker.reserveSlots(index, 0);
    }
  }

  private void visitArray(int index, Object owner, Class<?> klass) {
    Class<?> componentType = klass.getComponentType();

    if (componentType.isPrimitive()) {
      // Primitive arrays get no child slots, so their elements are not walked.
      walker.reserveSlots(index, 0);
    } else {
      Object[] array = (Object[]) owner;
      int firstChild = walker.reserveSlots(index, array.length);

      for (int i = 0; i < array.length; i++)
        walker.setSlot(firstChild + i, visitReference(owner, index, array[i]));
    }
  }

  private int visitReference(Object owner, int ownerTag, Object target) {
    // A reference from an object to itself yields -1 and adds no size.
    if (target == owner)
      return -1;

    int reference = walker.referenceOf(target, ownerTag);

    if (ReprTags.isHeapRef(reference))
      addSize(walker.sizeAt(reference));

    return reference;
  }

  private void addSize(long size) {
    accumulatedSize += size;

    // A threshold of 0 throws on the first positive size; the total keeps growing even when no
    // limit applies.
    if (thresholdBytes >= 0 && accumulatedSize > thresholdBytes)
      throw new SnapshotThresholdCrossed(accumulatedSize, thresholdBytes);
  }
}
