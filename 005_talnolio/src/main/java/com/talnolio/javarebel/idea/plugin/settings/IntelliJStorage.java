/*
 * Holds string settings in a map guarded by the instance lock. Readers get a snapshot from
 * getCopy, setValues merges a map without removing absent keys, and put with a null value deletes
 * the key.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import java.util.HashMap;
import java.util.Map;

public class IntelliJStorage {

	private final Map<String, String> storageMap = new HashMap<String, String>();
	
	public synchronized Map<String, String> getCopy() {
		
		return new HashMap<String, String>(storageMap);
	
	}
	
	public synchronized void setValues(Map<String, String> newValues) {
		
		if(newValues != null){
			
			storageMap.putAll(newValues);
			
		}
		
	}

	public synchronized String get(String key) {
		
		return storageMap.get(key);
		
	}
	
	public synchronized void put(String key, String value) {
		
		if(key == null){
			
			throw new IllegalArgumentException("Storage key must not be null");
			
		}
		
		if(value == null){
			
			storageMap.remove(key);
		
		} else {
			
			storageMap.put(key, value);
		
		}
		
	}
	
}
