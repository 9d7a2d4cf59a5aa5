/*
 * Immutable link to a parent context. The package-private no-argument form has no parent, so
 * xrebelConfigured stays false until a parent id is given.
 */
package com.talnolio.xrebel.sdk.collectors;

import java.util.UUID;

public class RemoteParentInfo {
	public final UUID parentId;
	public final UUID rootId;
	public final boolean parentIsLocal;
	public final boolean traceEnabled;

	RemoteParentInfo() {
		this(null, null, false, false);
	}

	public RemoteParentInfo(UUID parentId, UUID rootId, boolean parentIsLocal, boolean traceEnabled) {
		this.parentId = parentId;
		this.rootId = rootId;
		this.parentIsLocal = parentIsLocal;
		this.traceEnabled = traceEnabled;
	}

	public boolean xrebelConfigured() {
		return parentId != null;
	}
}
