/*
 * Assigns small integer ids to class names and maps ids back to names, keeping slot 0 empty so
 * that real ids start at 1. On a fresh registry String, BigInteger and BigDecimal receive ids 1, 2
 * and 3, which the flattening code compares against. On deserialization the name-to-id map is
 * rebuilt from a plain map written after the default fields.
 */
package com.talnolio.xrebel.og.flat.newrepr;

import com.talnolio.xrebel.collections.ObjectToIntMap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class ClassNameRegistry implements Serializable {

  private static final long serialVersionUID = 1L;

  private transient ObjectToIntMap nameToId;

  private final ArrayList<String> classNames;

  private int last;

  public final int idString;

  public final int idBigInteger;

  public final int idBigDecimal;

  public ClassNameRegistry() {
    this.nameToId = new ObjectToIntMap();
    this.classNames = new ArrayList<String>();
    this.last = 0;
    // Reserves id 0, so getName(0) returns null.
    this.classNames.add(null);
    this.idString = getId(String.class);
    this.idBigInteger = getId(BigInteger.class);
    this.idBigDecimal = getId(BigDecimal.class);
  }

  public int getId(Class<?> klass) {
    String className = klass.getName();
    if (className != null) {
      int id = nameToId.get(className);
      // A negative lookup result counts as absent; a new name gets the next id, so the fourth
      // class seen gets 4.
      if (id > -1) {
        return id;
      }
      else {
        classNames.add(className);
        last++;
        nameToId.put(className, last);
        return last;
      }
    }
    else {
      return 0;
    }
  }

  public String getName(int classId) {
    return classNames.get(classId);
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    out.defaultWriteObject();
    Map<String, Integer> map = new HashMap<String, Integer>();
    // nameToId is transient, so its pairs are copied into a HashMap that standard serialization
    // can write.
    for (ObjectToIntMap.Entry item : nameToId) {
      map.put((String)item.key, item.value);
    }
    out.writeObject(map);
  }

  @SuppressWarnings("unchecked")
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    Map<String, Integer> map = (Map<String, Integer>) in.readObject();
    nameToId = new ObjectToIntMap();
    for (Map.Entry<String, Integer> item : map.entrySet()) {
      nameToId.put(item.getKey(), item.getValue());
    }
  }
}
