/*
 * Provides a skeletal multimap whose queries and mutations are written against the asMap and get
 * views that subclasses supply. The entries, keySet, values and asMap views are each built by an
 * abstract factory on first request and cached in a transient field, so later calls return the
 * same object. The inner EntriesView, EntrySetView and ValuesView send iteration back to the
 * enclosing multimap's entryIterator and valueIterator, so a subclass can assemble its views from
 * them. Equality goes through Multimaps.equalsImpl, while hashCode and toString both read the
 * asMap view.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javax.annotation.CheckForNull;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;

abstract class AbstractMultimap<K, V> implements Multimap<K, V> {
  @CheckForNull private transient Collection<Map.Entry<K, V>> entries;
  @CheckForNull private transient Set<K> keySet;
  @CheckForNull private transient Collection<V> values;
  @CheckForNull private transient Map<K, Collection<V>> asMap;

  AbstractMultimap() {}

  @Override
  public boolean isEmpty() {
    return size() == 0;
  }

  @Override
  public boolean containsValue(@CheckForNull Object value) {
    for (Collection<V> collection : asMap().values()) {
      if (collection.contains(value)) {
        return true;
      }
    }

    return false;
  }

  @Override
  public boolean containsEntry(@CheckForNull Object key, @CheckForNull Object value) {
    // A key with no mapping yields null from asMap, and that is reported as false rather than
    // failing.
    Collection<V> collection = (Collection)asMap().get(key);
    return collection != null && collection.contains(value);
  }

  @Override
  public boolean remove(@CheckForNull Object key, @CheckForNull Object value) {
    Collection<V> collection = (Collection)asMap().get(key);
    // Only the first occurrence that the key's collection removes is affected, and a missing key
    // returns false without touching the map.
    return collection != null && collection.remove(value);
  }

  @Override
  public boolean put(K key, V value) {
    // Adds through the per-key collection returned by get, so the result is whatever that
    // collection's add reports for the value.
    return this.get(key).add(value);
  }

  @Override
  public boolean putAll(Multimap<? extends K, ? extends V> multimap) {
    boolean changed = false;

    for (Map.Entry<? extends K, ? extends V> entry : multimap.entries()) {
      // The |= keeps changed true once any single put succeeds, so the result is true if at least
      // one entry was added and false for an empty source.
      changed |= this.put((K)entry.getKey(), (V)entry.getValue());
    }

    return changed;
  }

  @Override
  public Collection<Map.Entry<K, V>> entries() {
    Collection<Map.Entry<K, V>> result = this.entries;
    // The cached field is transient, so after deserialization it is null and the view is rebuilt
    // by createEntries on the next call.
    return result == null ? (this.entries = this.createEntries()) : result;
  }

  abstract Collection<Map.Entry<K, V>> createEntries();

  abstract Iterator<Map.Entry<K, V>> entryIterator();

  class EntriesView extends Multimaps.Entries<K, V> {
    public EntriesView() {}

    @Override
    Multimap<K, V> multimap() {
      return AbstractMultimap.this;
    }

    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
      return entryIterator();
    }

    @Override
    public Spliterator<Map.Entry<K, V>> spliterator() {
      return entrySpliterator();
    }
  }

  class EntrySetView extends EntriesView implements Set<Map.Entry<K, V>> {
    @Override
    public int hashCode() {
      return StringSets.hashCodeImpl(this);
    }

    @Override
    public boolean equals(@CheckForNull Object object) {
      return StringSets.equalsImpl(this, object);
    }
  }

  Spliterator<Map.Entry<K, V>> entrySpliterator() {
    // The current size is passed as the exact size, so the spliterator reports SIZED; the extra
    // characteristic bits differ only for instances of OrderedMultimapMarker.
    return Spliterators.spliterator(this.entryIterator(), (long)this.size(), this instanceof OrderedMultimapMarker ? 1 : 0);
  }

  @Override
  public Set<K> keySet() {
    Set<K> result = this.keySet;
    return result == null ? (this.keySet = this.createKeySet()) : result;
  }

  abstract Set<K> createKeySet();

  @Override
  public Collection<V> values() {
    Collection<V> result = this.values;
    return result == null ? (this.values = this.createValues()) : result;
  }

  abstract Collection<V> createValues();

  class ValuesView extends AbstractCollection<V> {
    public ValuesView() {}

    @Override
    public Iterator<V> iterator() {
      return valueIterator();
    }

    @Override
    public Spliterator<V> spliterator() {
      return valueSpliterator();
    }

    @Override
    public int size() {
      return AbstractMultimap.this.size();
    }

    @Override
    public boolean contains(@CheckForNull Object o) {
      return AbstractMultimap.this.containsValue(o);
    }

    @Override
    public void clear() {
      AbstractMultimap.this.clear();
    }
  }

  Iterator<V> valueIterator() {
    // Values are produced by mapping the entries iterator, so the values view follows entry order
    // and sees later changes made through entries.
    return com.talnolio.xrebel.MapFactory.valueIterator(this.entries().iterator());
  }

  Spliterator<V> valueSpliterator() {
    // Unlike entrySpliterator, no extra characteristic bits are added for values, whatever the
    // subclass.
    return Spliterators.spliterator(this.valueIterator(), (long)this.size(), 0);
  }

  @Override
  public Map<K, Collection<V>> asMap() {
    Map<K, Collection<V>> result = this.asMap;
    return result == null ? (this.asMap = this.createAsMap()) : result;
  }

  abstract Map<K, Collection<V>> createAsMap();

  @Override
  public boolean equals(@CheckForNull Object object) {
    return Multimaps.equalsImpl(this, object);
  }

  @Override
  public int hashCode() {
    // Hash code and string form both come from the asMap view, so they reflect the grouping of
    // values under each key.
    return this.asMap().hashCode();
  }

  @Override
  public String toString() {
    return this.asMap().toString();
  }
}
