/*
 * Computes the retained size of one object by walking every object reachable through reference
 * fields and reference array elements, counting each once through the seen index. Slots are filled
 * in discovery order, so the stack array works as a queue and every child sits above its parent.
 * accumulate then adds sums from the last slot down, folding each subtree into slot 0. compute
 * expects top to be -1 on entry, since it reads the result from slot 0.
 */
package com.talnolio.xrebel.objgraph.flat;

import com.talnolio.xrebel.ArrayGrowth;
import com.talnolio.xrebel.ObjectPredicate;
import com.talnolio.xrebel.ObjectSizer;
import com.talnolio.xrebel.ReflectiveFieldCache;
import com.talnolio.xrebel.ScratchAllocator;
import com.talnolio.xrebel.collections.IdentityIndex;
import com.talnolio.xrebel.memblock.IntArray;
import com.talnolio.xrebel.memblock.LongArray;

import java.lang.reflect.Field;

public final class RetainedSizeCalculator {
  private Object[] stack;
  private IntArray parentIndex;
  private LongArray sizeSums;
  private int top = -1;

  private final ObjectSizer sizer;
  private final IdentityIndex seen;
  private final ObjectPredicate sizeable;
  private final ReflectiveFieldCache fieldCache;

  public RetainedSizeCalculator(ScratchAllocator scratch, ObjectSizer sizer, IdentityIndex seen, ObjectPredicate sizeable, ReflectiveFieldCache fieldCache) {
    this.sizer = sizer;
    this.seen = seen;
    this.sizeable = sizeable;
    this.fieldCache = fieldCache;
    int cap = 8;
    this.stack = new Object[cap];
    this.parentIndex = new IntArray(scratch, cap);
    this.sizeSums = new LongArray(scratch, cap);
  }

  public long compute(Object value, long ownSize) {
    stack[++top] = value;
    parentIndex.set(top, -1);
    sizeSums.set(top, ownSize);
    // top grows during scanning, so children found in this loop are scanned by the same loop.
    for (int i = 0; i <= top; i++) scanChildren(i);
    accumulate();
    return sizeSums.get(0);
  }

  protected void accumulate() {
    // Going downward completes each slot before it is added to its parent.
    for (int index = top; index > 0; index--) {
      int parent = parentIndex.get(index);
      if (parent >= 0) {
        long parentSum = sizeSums.get(parent);
        sizeSums.set(parent, parentSum + sizeSums.get(index));
      }
    }
  }

  private void scanChildren(int index) {
    Object value = stack[index];
    // The slot is cleared once read, dropping the reference.
    stack[index] = null;
    Class<?> clazz = value.getClass();
    if (clazz.isArray()) {
      if (!clazz.getComponentType().isPrimitive()) {
        Object[] children = (Object[]) value;
        for (int i = 0; i < children.length; i++) pushChild(value, index, children[i]);
      }
    } else {
      try {
        Field[] fields = fieldCache.getFields(clazz);
        for (int i = 0, len = fields.length; i < len; i++) {
          Field field = fields[i];
          if (!field.getType().isPrimitive()) pushChild(value, index, field.get(value));
        }
      } catch (IllegalArgumentException e) {
        // remaining fields of this object are left unscanned
      } catch (IllegalAccessException e) {
        // remaining fields of this object are left unscanned
      }
    }
  }

  private void pushChild(Object parent, int parentIdx, Object child) {
    if (child != parent && child != null && !seen.contains(child)) {
      grow();
      stack[++top] = child;
      parentIndex.set(top, parentIdx);
      // Objects that fail sizeable are still walked but add 0 bytes.
      sizeSums.set(top, sizeable.test(child) ? sizer.sizeOf(child) : 0L);
      seen.put(child, top);
    }
  }

  private void grow() {
    int newCap = ArrayGrowth.growCapacity(stack, top + 1);
    // A result of -1 leaves the arrays as they are.
    if (newCap > -1) {
      stack = ArrayGrowth.copyArray(stack, new Object[newCap]);
      parentIndex = parentIndex.resize(newCap);
      sizeSums = sizeSums.resize(newCap);
    }
  }
}
