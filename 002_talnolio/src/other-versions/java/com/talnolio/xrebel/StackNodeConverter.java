/*
 * Converts a StackNode tree depth first into StackNodeData, copying each node's fields and turning
 * its IO query UUIDs into strings. Children keep their list order, and a node without traces gets
 * null children. Recursion depth follows the depth of the tree.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.StackNode;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.protocol.StackNodeData;
import com.talnolio.xrebel.sdk.toprotocol.ProtocolConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@Singleton
public class StackNodeConverter implements ProtocolConverter {

  public StackNodeData convert(StackNode stackNode, CollectorContext currentContext) {
    List<StackNodeData> children = null;
    if (stackNode.traces != null) {
      children = new ArrayList<StackNodeData>(stackNode.traces.size());
      for (StackNode child : stackNode.traces) {
        children.add(convert(child, currentContext));
      }
    }

    return new StackNodeData(
        stackNode.packageName,
        stackNode.className,
        stackNode.methodName,
        stackNode.sourceFileName,
        stackNode.cumulativeTime,
        stackNode.ownTime,
        stackNode.hidden,
        stackNode.jsp,
        toIdStrings(stackNode.ioQueries),
        stackNode.ormQuery,
        children,
        stackNode.asyncStart,
        stackNode.async);
  }

  private List<String> toIdStrings(List<UUID> ids) {
    // With null ids the list from ArgumentList.newList is returned with nothing added.
    List<String> result = ArgumentList.newList();
    if (ids != null) {
      for (UUID id : ids) {
        result.add(id.toString());
      }
    }
    return result;
  }

  @Override
  public Object toProtocolObject(Object object, CollectorContext currentContext) {
    return convert((StackNode) object, currentContext);
  }
}
