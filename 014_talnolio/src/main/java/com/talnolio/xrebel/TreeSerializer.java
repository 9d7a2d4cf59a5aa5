/*
 * Writes a tree as nested JSON objects without recursion, so depth is bounded by the heap rather
 * than the call stack. A LIFO queue holds pending nodes plus two marker objects that stand for a
 * pending end-of-object or end-of-array. Subclasses supply each node's scalar fields, its children
 * and the name of the array that holds them. writeOptionalString and writeOptionalObject let them
 * omit null fields.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.core.JsonGenerator;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.core.StreamWriteConstraints;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.SerializerProvider;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;
import java.util.Queue;

/**
 * Loading this class replaces Jackson's process-wide default write constraints, so the change also
 * reaches other serialization that relies on those defaults.
 */
public abstract class TreeSerializer<T> extends StdSerializer<T> {
  static {
    // Raise Jackson's maximum nesting depth so that deeply nested trees can be written
    StreamWriteConstraints.overrideDefaultStreamWriteConstraints(
        StreamWriteConstraints.builder().maxNestingDepth(20000).build()
    );
  }

  /**
   * The markers are compared by identity and are private, so no tree node can be mistaken for one.
   */
  private static final Object END_OBJECT = new Object();
  private static final Object END_ARRAY = new Object();
  
  public TreeSerializer() {
    this(null);
  }
  protected TreeSerializer(Class<T> handledType) {
    super(handledType);
  }

  @Override
  public void serialize(T value, JsonGenerator gen, SerializerProvider provider) throws IOException {
    Queue<Object> q = Collections.asLifoQueue(new ArrayDeque<>());
    q.add(value);
    
    while (!q.isEmpty()) {
      Object cur = q.poll();
      if (cur == END_OBJECT) {
        gen.writeEndObject();
        continue;
      } else if (cur == END_ARRAY) {
        gen.writeEndArray();
        continue;
      }
      
      gen.writeStartObject(); 
      // END_OBJECT is pushed before the children and END_ARRAY, so it pops last: for A with
      // children B and C, the output is A's fields, then "traces":[{B},{C}], then A's closing
      // brace.
      q.add(END_OBJECT);
      writeFields((T) cur, gen);
      
      // the children array is written only when the node has a children list
      List<T> children = getChildren((T) cur);
      if (children != null) {
        gen.writeArrayFieldStart(getChildrenFieldName());
        q.add(END_ARRAY);
        
        // Add the nodes children in reverse order so that left-most child will be processed first (LIFO order)
        for (int i = children.size() - 1; i >= 0; i--) {
          // ArrayDeque rejects null, so a null child throws NullPointerException here.
          q.add(children.get(i));
        }
      }
    }
  }

  protected abstract void writeFields(T cur, JsonGenerator gen) throws IOException;
  protected abstract List<T> getChildren(T cur);
  protected abstract String getChildrenFieldName();
  
  protected void writeOptionalString(JsonGenerator gen, String field, String val) throws IOException {
    if (val != null) {
      gen.writeStringField(field, val);
    }
  }
  
  protected void writeOptionalObject(JsonGenerator gen, String field, Object val) throws IOException {
    if (val != null) {
      gen.writeObjectField(field, val);
    }
  }
}
