/*
 * Guice-style binding setup for the memory plugin: MemoryModule becomes the core module, the
 * memory services are bound, and multibindings add two MemoryExtension implementations and one
 * ApiEndpoint.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.memory.roots.sdk.RootInstances;
import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;

public class MemoryPlugin extends XRebelPlugin {

	public MemoryPlugin() {
		super(XRebelPluginType.MEMORY);
	}

	@Override
	protected void configure() {
		bindCoreModule().to(MemoryModule.class);

		bind(RootInstances.class);
		bind(MemoryBlacklistLoader.class);

		bind(MemoryService.class);
		bind(MemoryIssueDataBuilder.class);

		bind(CachedIssuesSearcher.class);

		bind(MemoryTracker.class);

		// Each addBinding call adds one member to the same set, so the set ends up holding both
		// extensions.
		bindingSetOf(MemoryExtension.class).addBinding().to(MemoryIssuesExtension.class);
		bindingSetOf(MemoryExtension.class).addBinding().to(MemoryRootsExtension.class);

		bindingSetOf(ApiEndpoint.class).addBinding().to(MemoryApiEndpoint.class);
	}

}
