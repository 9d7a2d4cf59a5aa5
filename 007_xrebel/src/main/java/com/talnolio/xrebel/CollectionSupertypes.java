/*
 * Supplies ClassHierarchyBuilder with a fixed list of JDK collection, map, queue and iterator
 * types, covering both concrete classes and interfaces from java.util and java.util.concurrent.
 * The names use the slash-separated internal form, the same form ClassVisitor.visit receives.
 * CollectionClassGuard passes class, superclass and interface names to the checker in that form.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.util.ClassHierarchyBuilder;

/**
 * JDK collection, map and iterator types to match against.
 */
class CollectionSupertypes extends ClassHierarchyBuilder {
  /**
   * Entries must stay in internal form, for example java/util/HashMap rather than
   * java.util.HashMap, to match the form of the names CollectionClassGuard hands in from visit.
   * Nested types would need a dollar sign in the same form.
   */
  public static final String[] COLLECTION_SUPERTYPES = {
    "java/util/AbstractCollection",
    "java/util/AbstractSet",
    "java/util/AbstractList",
    "java/util/AbstractSequentialList",
    "java/util/AbstractMap",
    "java/util/Vector",
    "java/util/Hashtable",
    "java/util/HashSet",
    "java/util/TreeSet",
    "java/util/LinkedHashSet",
    "java/util/ArrayList",
    "java/util/LinkedList",
    "java/util/ArrayDeque",
    "java/util/LinkedList",
    "java/util/HashMap",
    "java/util/TreeMap",
    "java/util/LinkedHashMap",
    "java/util/concurrent/BlockingQueue",
    "java/util/concurrent/TransferQueue",
    "java/util/concurrent/BlockingDeque",
    "java/util/concurrent/ConcurrentMap",
    "java/util/concurrent/ConcurrentNavigableMap",
    "java/util/concurrent/LinkedBlockingQueue",
    "java/util/concurrent/ArrayBlockingQueue",
    "java/util/concurrent/PriorityBlockingQueue",
    "java/util/concurrent/DelayQueue",
    "java/util/concurrent/SynchronousQueue",
    "java/util/concurrent/LinkedBlockingDeque",
    "java/util/concurrent/LinkedTransferQueue",
    "java/util/concurrent/CopyOnWriteArrayList",
    "java/util/concurrent/CopyOnWriteArraySet",
    "java/util/concurrent/ConcurrentSkipListSet",
    "java/util/concurrent/ConcurrentHashMap",
    "java/util/concurrent/ConcurrentSkipListMap",
    "java/util/Collection",
    "java/util/Set",
    "java/util/SortedSet",
    "java/util/NavigableSet",
    "java/util/Queue",
    "java/util/concurrent/BlockingQueue",
    "java/util/concurrent/TransferQueue",
    "java/util/Deque",
    "java/util/concurrent/BlockingDeque",
    "java/util/Map",
    "java/util/SortedMap",
    "java/util/NavigableMap",
    "java/util/concurrent/ConcurrentMap",
    "java/util/concurrent/ConcurrentNavigableMap",
    "java/util/Iterator",
    "java/util/ListIterator"
  };

  CollectionSupertypes() {
    // The whole list goes to the superclass when the checker is built.
    super(COLLECTION_SUPERTYPES);
  }

}
