package com.talnolio.xrebel.logbook;

import com.talnolio.xrebel.sdk.collectors.Collector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Per-request store of logbook entries; adding entries does not change the version, only
 * incrementVersion does.
 */
public class LogbookEntryCollector implements Collector 
{
	private long version;

	private long totalCount;

	private final List<LogbookEntry> entries;
	
	public LogbookEntryCollector()
	{
		this.entries = new ArrayList<LogbookEntry>();
		this.version = 0;
	}
	
	public boolean addEntry(LogbookEntry entry)
	{
		this.totalCount++;
		return this.entries.add(entry);
	}

	/**
	 * Called instead of adding when the collector is full: the oldest entry is removed, and the
	 * statement is still counted in the total.
	 */
	public void evictOldest()
	{
		this.totalCount++;
		if (!this.entries.isEmpty()) {
			this.entries.remove(0);
		}
	}

	/**
	 * Number of log statements seen, including those not kept.
	 */
	public long getTotalCount()
	{
		return this.totalCount;
	}
	
	@Override
	public Collection<LogbookEntry> getAll()
	{
		// Returns a copy, so callers can iterate while more entries are added.
		return new ArrayList<LogbookEntry>(this.entries);
	}
	
	@Override
	public int count()
	{
		return this.entries.size();
	}
	
	public void incrementVersion()
	{
		this.version++;
	}
	
	public long getVersion()
	{
		return this.version;
	}
	
	@Override
	public boolean add(Object o)
	{
		// Anything other than a LogbookEntry fails with ClassCastException.
		return addEntry((LogbookEntry) o);
	}
}
