/*
 * Records one RMI call as an IO query, holding either lookup details or invocation details plus
 * the endpoint and remote object reference strings. The two constructors pass the timing and stack
 * to IOQuery under event type rmi and source "java.rmi" and set the exception. Each constructor
 * forces the other detail field to null, so at most one of lookup and invocation is set. equals
 * and hashCode rely on the nested RemoteObjectLookup and RemoteObjectInvocation value types for
 * their parts.
 */
package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.traces.StackSnapshot;

import java.util.List;

public final class RmiIOQuery extends IOQuery {
	public final @Nullable String endpoint;
	public final @Nullable String remoteObjectReference;
	public final @Nullable RemoteObjectLookup lookup;
	public final @Nullable RemoteObjectInvocation invocation;

	/**
	 * Lookup form: invocation is set to null here, so readers can tell the call kind by which
	 * detail field is non-null.
	 */
	public RmiIOQuery(TimeMeasurement time, String endpoint, String remoteObjectReference, RemoteObjectLookup lookup, StackSnapshot stack, Exception e) {
		super(IOEvent.EventType.rmi, time.startTimeInMillis, time.durationInNanos, null, null, stack, "java.rmi");
		this.endpoint = endpoint;
		this.remoteObjectReference = remoteObjectReference;
		this.lookup = lookup;
		this.invocation = null;
		this.exception = e;
	}

	/**
	 * Invocation form: the mirror of the lookup constructor, with lookup set to null.
	 */
	public RmiIOQuery(TimeMeasurement time, String endpoint, String remoteObjectReference, RemoteObjectInvocation invocation, StackSnapshot stack, Exception e) {
		super(IOEvent.EventType.rmi, time.startTimeInMillis, time.durationInNanos, null, null, stack, "java.rmi");
		this.endpoint = endpoint;
		this.remoteObjectReference = remoteObjectReference;
		this.lookup = null;
		this.invocation = invocation;
		this.exception = e;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		RmiIOQuery that = (RmiIOQuery)o;

		if (endpoint != null ? !endpoint.equals(that.endpoint) : that.endpoint != null) return false;
		if (remoteObjectReference != null ? !remoteObjectReference.equals(that.remoteObjectReference) : that.remoteObjectReference != null)
			return false;
		if (lookup != null ? !lookup.equals(that.lookup) : that.lookup != null) return false;
		return invocation != null ? invocation.equals(that.invocation) : that.invocation == null;

	}

	@Override
	public int hashCode() {
		int result = endpoint != null ? endpoint.hashCode() : 0;
		result = 31 * result + (remoteObjectReference != null ? remoteObjectReference.hashCode() : 0);
		result = 31 * result + (lookup != null ? lookup.hashCode() : 0);
		result = 31 * result + (invocation != null ? invocation.hashCode() : 0);
		return result;
	}

	/**
	 * Details of a lookup: a name and an optional list of interface names. Both take part in
	 * equality, and List.equals compares the lists element by element in order.
	 */
	public static class RemoteObjectLookup {
		public final String name;
		public final @Nullable List<String> interfaces;

		public RemoteObjectLookup(String name, List<String> interfaces) {
			this.name = name;
			this.interfaces = interfaces;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			RemoteObjectLookup that = (RemoteObjectLookup)o;

			if (name != null ? !name.equals(that.name) : that.name != null) return false;
			return interfaces != null ? interfaces.equals(that.interfaces) : that.interfaces == null;

		}

		@Override
		public int hashCode() {
			int result = name != null ? name.hashCode() : 0;
			result = 31 * result + (interfaces != null ? interfaces.hashCode() : 0);
			return result;
		}
	}

	/**
	 * Only targetClass and targetMethod take part in equals and hashCode. Two invocations of the
	 * same method with different parameters or return values therefore compare equal.
	 */
	public static class RemoteObjectInvocation {
		public final String targetClass;
		public final String targetMethod;
		public final @Nullable List<String> parameters;
		public final @Nullable String returnValue;

		public RemoteObjectInvocation(String targetClass, String targetMethod, List<String> parameters, String returnValue) {
			this.targetClass = targetClass;
			this.targetMethod = targetMethod;
			this.parameters = parameters;
			this.returnValue = returnValue;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			RemoteObjectInvocation that = (RemoteObjectInvocation)o;

			if (targetClass != null ? !targetClass.equals(that.targetClass) : that.targetClass != null) return false;
			return targetMethod != null ? targetMethod.equals(that.targetMethod) : that.targetMethod == null;

		}

		@Override
		public int hashCode() {
			int result = targetClass != null ? targetClass.hashCode() : 0;
			result = 31 * result + (targetMethod != null ? targetMethod.hashCode() : 0);
			return result;
		}
	}
}
