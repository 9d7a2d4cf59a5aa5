/*
 * Marks a source as async work, holding the UUID of a parent context and a status of COMPLETED or
 * TIMED_OUT. It does not override labelString, so its label is null.
 */
package com.talnolio.xrebel.sdk.protocol.source;

import java.util.UUID;

public class AsyncSourceInfo extends SourceInfo
{
	public static enum AsyncStatus {
		COMPLETED,
		TIMED_OUT
	}

	public UUID parentContextId;
	public AsyncStatus status;

	public AsyncSourceInfo(UUID parentContextId, AsyncStatus status) {
		super(SourceInfoType.async);
		this.parentContextId = parentContextId;
		this.status = status;
	}
	
	/**
	 * Leaves type and status null, since the implicit super call uses the protected no-arg base
	 * constructor.
	 */
	public AsyncSourceInfo() {
		this.parentContextId = null;
	}
}
