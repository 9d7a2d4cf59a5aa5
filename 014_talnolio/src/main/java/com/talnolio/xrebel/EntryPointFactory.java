/*
 * Builds an EntryPoint for a finished request. The request data is summarized first, using the
 * last recorded event mapping when the request is HTTP. If a resolver was injected, it may choose
 * a name from the summary, a call context and any EntryPointName stored in the request metadata;
 * without a resolver the metadata name is never read. A null summary, caused by absent request
 * data or by getSummary returning null, makes createEntryPoint return null.
 */
package com.talnolio.xrebel;

import com.talnolio.xhub.protocol.aggregation.EntryPoint;
import com.talnolio.xhub.protocol.mappings.EventMapping;
import com.talnolio.xhub.protocol.summaries.EventSummary;
import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.customprofiling.EntryPointNameResolver;
import com.talnolio.xrebel.customprofiling.EntryPointInfos;
import com.talnolio.xrebel.customprofiling.EntryPointCallContext;
import com.talnolio.xrebel.http.EventMappings;
import com.talnolio.xrebel.http.ProtocolMappable;
import com.talnolio.xrebel.profilingconf.EntryPointName;
import com.talnolio.xrebel.sdk.CustomEndpointData;
import com.talnolio.xrebel.sdk.HttpRequestData;
import com.talnolio.xrebel.sdk.RequestData;
import com.talnolio.xrebel.sdk.collectors.RequestContext;

@Singleton
public class EntryPointFactory {

	/**
	 * Null when no resolver is bound, so createEntryPoint tests for null rather than calling it.
	 */
	private final EntryPointNameResolver profilingExtension;

	@Inject
	public EntryPointFactory(Optional<EntryPointNameResolver> profilingExtension) {
		this.profilingExtension = profilingExtension.orNull();
	}

	EntryPoint createEntryPoint(RequestContext reqCtx) {

		EventSummary summary = summarize(reqCtx.requestData, mappingsOf(reqCtx));
		// Nothing could be summarized, so callers get null instead of an entry point.
		if (summary == null) {
			return null;
		}

		Optional<EntryPointName> entryPointName = profilingExtension == null
				? Optional.<EntryPointName> absent()
				: profilingExtension.resolve(summary, customEndpointInfo(reqCtx), entryPointName(reqCtx));
		return toEntryPoint(summary, entryPointName);
	}

	/**
	 * Only HttpRequestData carries mappings; other request types, and an HTTP request whose
	 * mappings field is null, give absent.
	 */
	private static Optional<EventMappings> mappingsOf(RequestContext reqCtx) {
		if (reqCtx.requestData instanceof HttpRequestData) {
			return Optional.fromNullable(((HttpRequestData)reqCtx.requestData).mappings);
		}
		return Optional.absent();
	}

	@Nullable
	private static EventSummary summarize(RequestData requestData, Optional<EventMappings> mappings) {
		EventMapping mapping = null;
		if (mappings.isPresent()) {
			// Only the last mapping is used and earlier ones are ignored; when there is none,
			// getSummary receives a null mapping.
			ProtocolMappable eventMapping = mappings.get().getLast();
			if (eventMapping != null) {
				mapping = eventMapping.toProtocolObject();
			}
		}
		if (requestData != null) {
			return requestData.getSummary(mapping);
		}
		return null;
	}

	/**
	 * Either half of the context may be null: the HTTP request for non-HTTP data, and the endpoint
	 * class and method for anything other than CustomEndpointData.
	 */
	public EntryPointCallContext customEndpointInfo(RequestContext reqCtx) {
		EntryPointInfos.EntryPointInfo entryPointInfo = reqCtx.requestData instanceof CustomEndpointData
				? new EntryPointInfos.EntryPointInfo(((CustomEndpointData)reqCtx.requestData).endpointClass,
				((CustomEndpointData)reqCtx.requestData).endpointMethod, null, null, false)
				: null;
		return new EntryPointCallContext(reqCtx.requestData instanceof HttpRequestData ? (HttpRequestData) reqCtx.requestData : null, entryPointInfo);
	}

	public Optional<EntryPointName> entryPointName(RequestContext reqCtx) {
		return Optional.fromNullable(reqCtx.getMetadata(EntryPointName.class));
	}

	/**
	 * A present name forwards its name and override flag; an absent one asks the summary with a
	 * null name and override false.
	 */
	public static EntryPoint toEntryPoint(EventSummary summary, Optional<EntryPointName> entryPointName) {
		return entryPointName.isPresent()
				? summary.toEntryPoint(entryPointName.get().name, entryPointName.get().override)
				: summary.toEntryPoint(null, false);
	}

}
