/*
 * Request context for an ORM operation, named after the current thread. linkQuery points an IO
 * query at the ORM query of this thread's ORM context and marks that context as having IO, or
 * clears the link when no ORM context is running.
 */
package com.talnolio.xrebel.sdk.collectors;

import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.sdk.NoContextData;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.OrmIOQuery;

public class OrmContext extends RequestContext {
	public final OrmIOQuery ormQuery;
	public volatile boolean hasIO = false;

	public OrmContext(OrmIOQuery query) {
		super(new NoContextData(Thread.currentThread().getName()), ContextType.ORM);
		this.ormQuery = query;
	}

	public static void linkQuery(IOQuery io) {
		OrmContext orm = (OrmContext)CurrentSinks.get(ContextType.ORM);
		if (orm != null) {
			orm.hasIO = true;
			io.ormQuery = orm.ormQuery;
		} else {
			io.ormQuery = null;
		}
	}
}
