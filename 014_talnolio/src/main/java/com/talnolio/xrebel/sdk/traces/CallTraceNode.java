/*
 * Nodes of a call tree built by CallTraceTree, one per distinct method id under a given parent, so
 * repeated calls from the same caller merge into one node whose time accumulates. The tree adds
 * children through newNode and steps into existing ones through oldNode, both matched against the
 * node's depth. end adds measured time to the node and to its parent's child time and returns the
 * parent, so the tree walks back up. Nodes also collect IO query ids, async task ids and async
 * fork or join points attached by the tree.
 */
package com.talnolio.xrebel.sdk.traces;

import com.talnolio.xrebel.async.AsyncConnectionPoint;
import com.talnolio.xrebel.ListFactory;
import com.talnolio.xrebel.collections.LongToObjectMap;
import com.talnolio.xrebel.sdk.protocol.JspStackInfo;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;
import com.talnolio.xrebel.traces.JspMethodInfo;
import com.talnolio.xrebel.traces.MethodInfoRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class CallTraceNode {
	public volatile List <AsyncConnectionPoint> asyncPoints = null;

	public final long methodId;
	private final MethodInfo methodInfo;

	private final int lineNumber;
	private final transient CallTraceTree tree;
	protected final CallTraceNode parent;

	/**
	 * Keyed by method id, so a child exists at most once per method; null until the first child is
	 * added.
	 */
	private volatile LongToObjectMap<CallTraceNode> children;
	private volatile List<UUID> ioQueryIdList;
	private volatile List<UUID> asyncTaskIdList;

	/** Total time for this call tree.*/
	private volatile long executionTime = 0L;
	/** Total time spent in child nodes.*/
	private volatile long childTime = 0L;
	/**
	 * Stack depth this node stands for in the owning tree, 0 for the root and one more per level;
	 * the tree compares it with its own stack depth to tell whether a frame already has a node.
	 */
	final int depth;

	CallTraceNode(CallTraceNode parent, CallTraceTree tree, long methodId, int depth, int lineNumber) {
		this.depth = depth;
		this.parent = parent;
		this.methodId = methodId;
		this.tree = tree;
		methodInfo = MethodInfoRegistry.getInstance().findMethodInfo(methodId);
		this.lineNumber = lineNumber;
	}

	/**
	 * Deep copy: children are copied recursively with this node as parent and the new tree as
	 * owner, and times and IO query ids are copied, while async task ids and async points are not
	 * carried over.
	 */
	CallTraceNode(CallTraceNode node, CallTraceNode parent, CallTraceTree tree) {
		depth = node.depth;
		this.parent = parent;
		methodId = node.methodId;
		this.tree = tree;
		methodInfo = node.methodInfo;
		lineNumber = node.lineNumber;
		executionTime = node.executionTime;
		childTime = node.childTime;
		if (node.children != null && node.children.size() > 0) {
			children = new LongToObjectMap<CallTraceNode>(node.children.size());
			for (CallTraceNode childNode : node.children.values()) {
				children.put(childNode.methodId, new CallTraceNode(childNode, this, this.tree));
			}
		}
		if (node.ioQueryIdList != null) {
			ioQueryIdList = ListFactory.copyOf(node.ioQueryIdList);
		}
	}

	CallTraceNode newNode(long methodId, int depth, int lineNumber) {
		// An existing child for the same id is reused, so its depth and line number stay as first
		// recorded.
		CallTraceNode newNode = getOrCreateChildren().get(methodId);
		if (newNode == null) {
			newNode = new CallTraceNode(this, tree, methodId, depth, lineNumber);
			children.put(methodId, newNode);
		}
		return newNode;
	}

	private LongToObjectMap<CallTraceNode> getOrCreateChildren() {
		if (children == null) {
			children = new LongToObjectMap<CallTraceNode>(4);
		}
		return children;
	}

	CallTraceNode oldNode(long methodId, int astDepth) {
		// Only steps into a child when the caller's depth matches this node; otherwise, or when no
		// child exists for the id, this node is returned and stays current.
		if (astDepth != depth) {
			return this;
		}
		CallTraceNode oldNode = children == null ? null : children.get(methodId);
		return oldNode == null ? this : oldNode;
	}

	public CallTraceNode end(long executionTime) {
		// Zero time changes nothing but still returns the parent, so the caller moves up one
		// level.
		if (executionTime == 0L) {
			return parent;
		}
		this.executionTime += executionTime;
		if (parent != null) {
			// Feeds getOwnTime: a parent that ran 100 with children reporting 30 and 20 has own
			// time 50.
			parent.childTime += executionTime;
		}
		return parent;
	}

	public long getExecutionTime() {
		return executionTime;
	}

	public long getOwnTime() {
		return executionTime - childTime;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public void addIOQueryId(UUID ioQueryId) {
		if (ioQueryIdList == null) {
			ioQueryIdList = new ArrayList<UUID>(1);
		}
		ioQueryIdList.add(ioQueryId);
	}

	public List<UUID> getIOQueryIdList() {
		return ioQueryIdList;
	}

	public void addAsyncTaskId(UUID asyncTaskId) {
		if (asyncTaskIdList == null) {
			asyncTaskIdList = new ArrayList<UUID>(1);
		}
		asyncTaskIdList.add(asyncTaskId);
	}

	public List<UUID> getAsyncTaskIdList() {
		return asyncTaskIdList;
	}

	public Collection<CallTraceNode> children() {
		if (children == null) {
			return Collections.<CallTraceNode>emptyList();
		}
		return children.values();
	}

	void truncate() {
		// Drops all descendants at once; time already added to this node is kept.
		children = null;
	}

	public boolean isRoot() {
		return tree.root == this || parent == null;
	}

	public MethodInfo methodInfo() {
		if (isRoot()) {
			// The root's method id is -1, so its method info is built from the tree's root method
			// info instead.
			return MethodInfoRegistry.fromRootMethodInfo(tree.rootMethodInfo);
		}
		return methodInfo;
	}

	public long methodId() {
		return methodId;
	}

	@Override
	public String toString() {
		return methodInfo != null ? methodInfo.toString() : "ROOT: " + tree.rootMethodInfo;
	}

	public JspStackInfo getJspInfo() {
		// Only nodes whose method info is a JspMethodInfo carry JSP stack info; others return
		// null.
		return (this.methodInfo instanceof JspMethodInfo ? ((JspMethodInfo)this.methodInfo).getJspStackInfo() : null);
	}

	void addForkPoint(AsyncConnectionPoint forkPoint) {
		if (asyncPoints == null) {
			asyncPoints = new ArrayList <AsyncConnectionPoint>(1);
		}
		asyncPoints.add(forkPoint);
	}
}
