/*
 * Serializes a StackNodeData call tree through TreeSerializer. Each node writes its name parts and
 * source file if present, its cumulative and own time, the hidden flag, and any non-null kind,
 * jsp, ioQueries and collapsed values, then its children under "traces".
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.core.JsonGenerator;
import com.talnolio.xrebel.sdk.protocol.StackNodeData;

import java.io.IOException;
import java.util.List;

public class StackNodeSerializer extends TreeSerializer<StackNodeData> {

  @Override
  protected void writeFields(StackNodeData value, JsonGenerator gen) throws IOException {
    writeOptionalString(gen, "packageName", value.packageName);
    writeOptionalString(gen, "className", value.className);
    writeOptionalString(gen, "methodName", value.methodName);
    writeOptionalString(gen, "sourceFileName", value.sourceFileName);
    gen.writeNumberField("cumulativeTime", value.cumulativeTime);
    gen.writeNumberField("ownTime", value.ownTime);
    gen.writeBooleanField("hidden", value.hidden);
    writeOptionalObject(gen, "kind", value.kind);
    writeOptionalObject(gen, "jsp", value.jsp);
    writeOptionalObject(gen, "ioQueries", value.ioQueries);
    writeOptionalObject(gen, "collapsed", value.collapsed);
  }
  
  @Override
  protected List<StackNodeData> getChildren(StackNodeData value) {
    // A null list leaves out the "traces" field, while an empty list writes an empty array.
    return value.traces;
  }
  
  @Override
  protected String getChildrenFieldName() {
    return "traces";
  }

}
