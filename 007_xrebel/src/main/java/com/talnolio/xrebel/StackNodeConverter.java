/*
 * Copies a StackNode tree into StackNodeData objects field by field and turns the UUID query ids
 * into strings. Children are converted first, so each parent is built with its finished child
 * list.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.StackNode;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.protocol.StackNodeData;
import com.talnolio.xrebel.sdk.toprotocol.ProtocolConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@Singleton
public class StackNodeConverter implements ProtocolConverter {

    public StackNodeData convert(StackNode node, CollectorContext context) {
        List<StackNodeData> childData = null;
        // A node whose traces are null yields null children rather than an empty list.
        if (node.traces != null) {
            childData = new ArrayList<StackNodeData>(node.traces.size());
            for (StackNode inner : node.traces) {
                childData.add(this.convert(inner, context));
            }
        }

        StackNodeData data = new StackNodeData(
                node.packageName,
                node.className,
                node.methodName,
                node.sourceFileName,
                node.cumulativeTime,
                node.ownTime,
                node.hidden,
                node.jsp,
                this.toIdStrings(node.ioQueries),
                node.ormQuery,
                childData,
                node.asyncStart, 
                node.async);
        return data;
    }

    private List<String> toIdStrings(List<UUID> ids) {
        List<String> idStrings = ArrayListFactory.newList();
        // Null ids give no strings; otherwise each id keeps its position and uses its standard
        // text form.
        if (ids != null) {
            for (UUID id : ids) {
                idStrings.add(id.toString());
            }
        }
        return idStrings;
    }

    @Override
    public Object toProtocolObject(Object input, RequestContext context) {
        // Throws ClassCastException if the input is not a StackNode.
        return this.convert((StackNode)input, context);
    }
}
