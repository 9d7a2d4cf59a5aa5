/*
 * Defines a minimal source of string key-value settings that can be refreshed and can report
 * whether it loaded; EMPTY never loads and always yields an empty map.
 */
package com.talnolio.xrebel;

import java.util.Collections;
import java.util.Map;

/**
 * Simplified config source of configuration values.
 */
public interface ConfigSource2 {

	void refresh();

	Map<String, String> getValues();

	boolean isLoaded();

	ConfigSource2 EMPTY = new ConfigSource2() {
		@Override
		public void refresh() {
		}

		@Override
		public Map<String, String> getValues() {
			return Collections.emptyMap();
		}

		@Override
		public boolean isLoaded() {
			return false;
		}
	};

}
