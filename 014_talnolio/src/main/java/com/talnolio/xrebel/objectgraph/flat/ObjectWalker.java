package com.talnolio.xrebel.objectgraph.flat;

import com.talnolio.xrebel.ClassFilter;
import com.talnolio.xrebel.FieldCache;
import com.talnolio.xrebel.ReferenceFilter;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.memblock.IntArray;
import com.talnolio.xrebel.memblock.LongArray;
import com.talnolio.xrebel.memblock.MemManager;
import com.talnolio.xrebel.og.flat.newrepr.ClassNameRegistry;
import com.talnolio.xrebel.util.tuple.Pair;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Records the objects and edges SinglePass finds, in the order it finds them: every object gets an
 * index when first reached, later edges to it are links. walk() sums the retained sizes and
 * result() moves the graph off-heap.
 */
public final class ObjectWalker {

  public Object[] objects;
  public String[][] fieldNames;
  /**
   * -1 means no object yet; the first referenceOf call gives index 0, the root.
   */
  public int lastIndex = -1;
  public final ClassFilter classRules;

  private final ReferenceFilter refExclusions;
  private final MemManager memManager;
  private final ClassNameRegistry classNames;
  /**
   * Uses identity, not equals, so two equal strings are still two objects.
   */
  private final Map<Object, Integer> indices = new IdentityHashMap<Object, Integer>();

  private int[] records; // class id, flags, value slot
  private int[] parents;
  private long[] sizes;
  private int[] edgeIndex;
  private int[] edges;
  private Object[] primitives;
  private int primitiveCount;
  private long resizeMillis;

  public ObjectWalker(GraphBlacklist graph, ReferenceFilter refExclusions, ClassFilter classRules, MemManager memManager,
                      ClassNameRegistry classNames, RebelConfiguration configuration) {
    this.refExclusions = refExclusions;
    this.classRules = classRules;
    this.memManager = memManager;
    this.classNames = classNames;
    int n = graph.objectCapacity;
    this.objects = new Object[n];
    this.fieldNames = new String[n][];
    this.records = new int[3 * n];
    this.parents = new int[n];
    this.sizes = new long[n];
    // One more entry than objects, because edgeIndex[i + 1] ends the range of object i.
    this.edgeIndex = new int[n + 1];
    this.edges = new int[graph.edgeCapacity];
    this.primitives = new Object[graph.primitiveCapacity];
  }

  /**
   * Objects the reference filter rejects are counted with their own size but not walked into.
   */
  public boolean isResolved(int index) {
    // Flag 0x100 in the second int of the record marks an object that is not walked into.
    return (records[3 * index + 1] & 0x100) != 0;
  }

  /**
   * Reserves the edge slots of an object and returns the first; objects reserve in index order, and
   * reserving again for the same object replaces its range.
   */
  public int reserveSlots(int index, int count) {
    int first = edgeIndex[index];
    // Only the end is set; the start is where the previous object's range ended, which is why
    // reservations must go in index order.
    edgeIndex[index + 1] = first + count;
    if (first + count > edges.length) {
      long start = System.currentTimeMillis();
      // Grows to at least double, so 4096 slots become 8192 unless a single object needs more.
      edges = Arrays.copyOf(edges, Math.max(first + count, 2 * edges.length));
      resizeMillis += System.currentTimeMillis() - start;
    }
    return first;
  }

  public void setSlot(int slot, int value) {
    edges[slot] = value;
  }

  public long sizeAt(int index) {
    return sizes[index];
  }

  public void setSize(int index, long size) {
    sizes[index] = size;
  }

  public int primitiveSlot(Object value) {
    if (primitiveCount == primitives.length) {
      // Doubling; every GraphBlacklist gives at least 16, so capacity is never zero here.
      primitives = Arrays.copyOf(primitives, 2 * primitives.length);
    }
    primitives[primitiveCount] = value;
    // Primitive 0 becomes slot -2, and primitive 3 becomes slot -5.
    return ReprTags.primitive(primitiveCount++);
  }

  /**
   * The edge slot for target as seen from the object at ownerIndex.
   */
  public int referenceOf(Object target, int ownerIndex) {
    if (target == null) {
      return ReprTags.NULL;
    }
    Integer seen = indices.get(target);
    if (seen != null) {
      // Later edges to a known object become links, so each object keeps exactly one parent.
      return ReprTags.link(seen);
    }
    int index = ++lastIndex;
    // lastIndex rises by one per object, so reaching the length exactly is the only overflow case.
    if (index == objects.length) {
      grow();
    }
    // Registered before its fields are seen, so a cycle back to it becomes a link.
    indices.put(target, index);
    objects[index] = target;
    parents[index] = ownerIndex;
    sizes[index] = classRules.sizeOf(target);
    records[3 * index] = classNames.getId(target.getClass());
    records[3 * index + 1] = refExclusions.shouldTrace(target) ? 0 : 0x100;
    // Strings and java.lang boxes keep their value in the primitives array.
    records[3 * index + 2] = target instanceof String || isBoxed(target.getClass()) ? primitiveSlot(target) : ReprTags.NULL;
    return index;
  }

  private static boolean isBoxed(Class<?> c) {
    // && binds tighter than ||, so the java.lang test applies only to Number subclasses;
    // AtomicInteger and BigDecimal are not boxes here.
    return c == Boolean.class || c == Character.class || Number.class.isAssignableFrom(c) && c.getName().startsWith("java.lang.");
  }

  private void grow() {
    long start = System.currentTimeMillis();
    // Every per-object array grows together and keeps matching lengths; edges grow separately in
    // reserveSlots.
    int n = 2 * objects.length;
    objects = Arrays.copyOf(objects, n);
    fieldNames = Arrays.copyOf(fieldNames, n);
    records = Arrays.copyOf(records, 3 * n);
    parents = Arrays.copyOf(parents, n);
    sizes = Arrays.copyOf(sizes, n);
    edgeIndex = Arrays.copyOf(edgeIndex, n + 1);
    resizeMillis += System.currentTimeMillis() - start;
  }

  /**
   * Sizes objects that are not walked one by one: the whole graph below the object, apart from
   * objects already in the graph, is added to its size.
   */
  public Serializer serializerFor(FieldCache fieldCache) {
    return new Serializer(fieldCache);
  }

  public final class Serializer {
    private final FieldCache fieldCache;

    Serializer(FieldCache fieldCache) {
      this.fieldCache = fieldCache;
    }

    public long write(Object root, long size) {
      Map<Object, Boolean> visited = new IdentityHashMap<Object, Boolean>();
      // The root is marked first, so a reference back to it is not counted again.
      visited.put(root, Boolean.TRUE);
      ArrayDeque<Object> queue = new ArrayDeque<Object>();
      queue.add(root);
      while (!queue.isEmpty()) {
        Object o = queue.poll();
        Class<?> c = o.getClass();
        if (c.isArray()) {
          // Primitive arrays hold no references; the size passed in for the root already covers
          // its own contents.
          if (!c.getComponentType().isPrimitive()) {
            for (int i = 0, n = Array.getLength(o); i < n; i++) {
              size += add(Array.get(o, i), visited, queue);
            }
          }
        } else {
          for (Field f : fieldCache.getFields(c)) {
            if (!f.getType().isPrimitive()) {
              try {
                size += add(f.get(o), visited, queue);
              } catch (IllegalAccessException e) {
                // an unreadable field adds nothing
              }
            }
          }
        }
      }
      return size;
    }

    private long add(Object o, Map<Object, Boolean> visited, ArrayDeque<Object> queue) {
      // Objects already in the graph are sized there, and objects the filter rejects are skipped
      // together with everything only they reach.
      if (o == null || indices.containsKey(o) || visited.put(o, Boolean.TRUE) != null || !refExclusions.shouldTrace(o)) {
        return 0;
      }
      queue.add(o);
      // Adds only the object's own size; its fields are counted when it is polled.
      return classRules.sizeOf(o);
    }
  }

  /**
   * Adds each object's retained size to the object it was first reached from; children always have
   * higher indices than their parent, so one pass from the end sums whole subtrees.
   */
  public void walk() {
    // i > 0 because the root has no parent to add to.
    for (int i = lastIndex; i > 0; i--) {
      if (parents[i] > -1) {
        sizes[parents[i]] += sizes[i];
      }
    }
  }

  public Pair<FlatGraph, GraphBlacklist> result() {
    int n = lastIndex + 1;
    // The end of the last object's range is the number of edges used.
    int edgeCount = edgeIndex[n];
    FlatGraph graph = new FlatGraph(
      new IntArray(memManager, Arrays.copyOf(records, 3 * n)),
      new IntArray(memManager, Arrays.copyOf(parents, n)),
      new LongArray(memManager, Arrays.copyOf(sizes, n)),
      new IntArray(memManager, Arrays.copyOf(edgeIndex, n + 1)),
      new IntArray(memManager, Arrays.copyOf(edges, edgeCount)),
      Arrays.copyOf(fieldNames, n),
      Arrays.copyOf(primitives, primitiveCount),
      classNames,
      resizeMillis);
    // This walk's counts become the starting capacities of the next walk.
    return Pair.of(graph, new GraphBlacklist(n, edgeCount, primitiveCount));
  }
}
