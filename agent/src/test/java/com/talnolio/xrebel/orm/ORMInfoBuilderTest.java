package com.talnolio.xrebel.orm;

import static org.junit.Assert.assertEquals;

import com.talnolio.xrebel.DataObfuscator;
import com.talnolio.xrebel.OrmIOConverter;
import com.talnolio.xrebel.SqlPlaceholderReplacer;
import com.talnolio.xrebel.orm.sdk.XrORMQueryParams;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.OrmIOQuery;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sdk.protocol.io.OrmIOEvent;
import com.talnolio.xrebel.traces.StackSnapshot;
import com.talnolio.xrebel.traces.sdk.StackProvider;
import com.talnolio.xrebel.util.tuple.Pair;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * ORM: what the instrumented Hibernate query hands to the ORM collector (the HQL text and the
 * bound parameters) is turned into the recorded query, behind the licence check.
 */
public class ORMInfoBuilderTest {

  /**
   * The collector is always active and has no stack. Added queries are dropped, since the tests
   * read what createQuery returns.
   */
  private final ORMInfoBuilder builder = new ORMInfoBuilder(new IOCollector() {
    public void add(IOQuery ioQuery) {
    }

    public StackProvider stackProvider() {
      return new StackProvider() {
        public StackSnapshot getStackSnapshot() {
          return null;
        }
      };
    }

    public boolean isActive() {
      return true;
    }
  }, new SqlPlaceholderReplacer(new DataObfuscator(false)));

  @Test
  public void hqlQueryIsRecordedWithItsParametersBound() {
    Map<String, Pair<Object, Object>> named = new HashMap<String, Pair<Object, Object>>();
    // The named parameter :name is bound to "ann". The second half of the pair is null.
    named.put("name", new Pair<Object, Object>("ann", null));
    XrORMQueryParams params = new XrORMQueryParams(
        Collections.singletonList(new Pair<Object, Object>(30, null)), named, null);

    // The HQL holds an empty line, a named parameter and a positional one.
    OrmIOQuery query = builder.createQuery(IOEvent.EventType.hibernate,
        "from User u\n\nwhere u.name = :name and u.age > ?", "org.hibernate.internal.QueryImpl", "list", params);

    // The title keeps the placeholders. The blank line is collapsed, so "\n\n" becomes "\n".
    assertEquals("from User u\nwhere u.name = :name and u.age > ?", query.title);
    // In the body each value replaces its placeholder inside {mark}…{/mark}. The string 'ann' is
    // quoted; the number 30 is not.
    assertEquals("from User u\nwhere u.name = {mark}'ann'{/mark} and u.age > {mark}30{/mark}", query.body);

    OrmIOEvent event = (OrmIOEvent) new OrmIOConverter().toOrmEvent(query, null);
    assertEquals(OrmIOEvent.OrmType.query, event.ormType);
  }

  @Test
  public void positionalValuesBindInOrder() {
    // A null map means no named parameters.
    XrORMQueryParams params = new XrORMQueryParams(java.util.Arrays.asList(
        new Pair<Object, Object>(1, null), new Pair<Object, Object>(2, null)), null, null);

    OrmIOQuery query = builder.createQuery(IOEvent.EventType.hibernate,
        "from Order o where o.id between ? and ?", "org.hibernate.internal.QueryImpl", "list", params);

    // Positional ? marks are bound left to right: the first gets 1, the second gets 2.
    assertEquals("from Order o where o.id between {mark}1{/mark} and {mark}2{/mark}", query.body);
  }
}
