/*
 * Merges the raw call stacks of a set of IO queries into one tree of StackNode objects. It first
 * builds a private tree of StackTreeNode keyed by method id, so stacks that share a prefix share
 * nodes. attachChildren then copies that tree into each StackNode's traces list, and the root
 * StackNode is returned. The last node of each stack is marked as an IO query and carries the
 * query's id.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.collections.LongToObjectMap;
import com.talnolio.xrebel.sdk.MethodOfInterestType;
import com.talnolio.xrebel.sdk.StackNode;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.StackInfoAt;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;
import com.talnolio.xrebel.sdk.stacktrace.StackTraceBuilder;
import com.talnolio.xrebel.sdk.util.PrimitiveLongIterator;

import java.util.ArrayList;
import java.util.Collection;

public class StackTreeBuilder {

	public StackNode buildStackTree(Collection<IOQuery> iOQueries) {
		// Created lazily from the first query that has a raw stack, using that query's method info
		// for id -1.
		StackTreeNode rootNode = null;
		for (IOQuery iOQuery : iOQueries) {
			StackTraceBuilder stackBuilder = iOQuery.stackBuilder;
			PrimitiveLongIterator rawStack = stackBuilder.getRawStack();
			// Queries without a raw stack are skipped; if no query has one, including when the
			// collection is empty, the method returns null.
			if (rawStack == null) {
				continue;
			}
			if (rootNode == null) {
				rootNode = createRootNode(stackBuilder);
			}
			StackTreeNode node = rootNode;
			boolean found = false;
			while(rawStack.hasNext()) {
				long methodId = rawStack.next();
				if(methodId == -1) continue; // -1 is the root's id
				node = findOrCreateChild(methodId, stackBuilder, node);
				// Only the first node on the path that matches the query's class and method gets
				// the ORM id; later nodes are not checked.
				if(!found) {
					found = matchesStackInfo(iOQuery.stackInfo, node.node);
				}
			}

			// mark last node as io query
			if(node.node.ioQueries == null) {
				node.node.ioQueries = new ArrayList<Long>(1);
			}
			// If the stack held no id other than -1, node is still the root, so the root itself
			// receives the query id and the IO_QUERY type.
			node.node.ioQueries.add(iOQuery.queryId);
			node.node.changeType(MethodOfInterestType.IO_QUERY);
			node.node.hidden = false;
		}
		if(rootNode == null) {
			return null;
		}
		// write tree to stack node
		attachChildren(rootNode);
		return rootNode.node;
	}

	private boolean matchesStackInfo(StackInfoAt stackInfo, StackNode node) {
		if (stackInfo != null) {
			if(stackInfo.className.equals(node.getFQNClassName()) && stackInfo.methodName.equals(node.methodName)) {
				node.ormQuery = stackInfo.info.ormId;
				return true;
			}
		}
		return false;
	}

	private void attachChildren(StackTreeNode node) {
		for (StackTreeNode child : node.children.values()) {
			// Stacks [-1, 10, 20] and [-1, 10, 30] give root, then 10, then 20 and 30 below it;
			// node 10 has two children, so 10, 20 and 30 are all unhidden.
			if(node.children.size() > 1) {
				// parent and node are not hidden (because they are branching)
				node.node.hidden = false;
				child.node.hidden = false;
			}
			if(node.node.traces == null) {
				node.node.traces = new ArrayList<StackNode>();
			}
			node.node.traces.add(child.node);
			attachChildren(child);
		}
	}

	private StackTreeNode findOrCreateChild(long methodId, StackTraceBuilder stackBuilder, StackTreeNode parent) {
		StackTreeNode child = parent.children.get(methodId);
		if(child == null) {
			child = new StackTreeNode(createStackNode(stackBuilder.getMethodInfo(methodId), methodId));
			parent.children.put(methodId, child);
		}
		return child;
	}

	private StackTreeNode createRootNode(StackTraceBuilder stackBuilder) {
		StackNode rootNode = createStackNode(stackBuilder.getMethodInfo(-1L), -1L);
		rootNode.changeType(MethodOfInterestType.ROOT);
		rootNode.hidden = false;
		return new StackTreeNode(rootNode);
	}

	private StackNode createStackNode(MethodInfo methodInfo, long methodId) {
		return new StackNode(
			methodId, methodInfo.packageName, methodInfo.className, methodInfo.methodName,
			methodInfo.sourceFile, 0.0D, 0.0D, true, null,
			null, MethodOfInterestType.NONE, null, true);
	}

	private static class StackTreeNode {
		final StackNode node;
		final LongToObjectMap<StackTreeNode> children = new LongToObjectMap<StackTreeNode>(2);

		StackTreeNode(StackNode node) {
			this.node = node;
		}
	}
}
