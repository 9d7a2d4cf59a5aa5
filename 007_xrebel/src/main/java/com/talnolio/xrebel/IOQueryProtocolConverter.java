/*
 * Turns IO query objects into protocol data by looking up a converter registered for the query's
 * exact class, or by using the query itself when it can convert itself. The result is cached on
 * the query, so repeated calls return the same object.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.io.IOQueryUtil;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.toprotocol.AbstractIOQueryConverter;
import com.talnolio.xrebel.sdk.toprotocol.IOQueryConverter;
import com.talnolio.xrebel.sdk.toprotocol.ProtocolConverter;

import java.util.Map;
import java.util.Set;

@Singleton
public class IOQueryProtocolConverter implements ProtocolConverter {
    private final static Logger log = LoggerFactory.getLogger("IO");

    private final Map<Class<? extends IOQuery>, AbstractIOQueryConverter> convertersByClass = MapFactory.newMap();
    
    @Inject
    public IOQueryProtocolConverter(Set<AbstractIOQueryConverter> converters) {
        // Converters are keyed by source class; if two claim the same class, the one met later in
        // the set's iteration replaces the earlier one.
        for(AbstractIOQueryConverter converter : converters) {
            log.debug("Registering converter {} for class {}", converter.getClass().getName(), converter.getSourceClass().getName());
            this.convertersByClass.put(converter.getSourceClass(), converter);
        }
    }

    public IOQueryData convert(IOQuery query, CollectorContext context) {

        // the converted object is cached on the query
        synchronized (query) {
            // Locking on the query makes check-then-build atomic per query, so concurrent callers
            // share one result. A null result is not cached, so a later call tries again.
            if (query.protocolObject != null) {
                return query.protocolObject;
            }
            query.protocolObject = buildProtocolObject(query, context);
            return query.protocolObject;
        }
    }

    protected IOQueryData buildProtocolObject(IOQuery query, CollectorContext context) {
        // The lookup uses the exact runtime class, so a subclass of a registered class finds
        // nothing unless it implements IOQueryConverter itself.
        IOQueryConverter converter = this.convertersByClass.get(query.getClass());
        if (converter == null && query instanceof IOQueryConverter) {
            converter = (IOQueryConverter) query;
        }

        if (converter == null) {
            log.error("No suitable converter found for class {}", query.getClass());
            return null;
        }

        return converter.createProtocolObject(
                query, 
                IOQueryUtil.getDetails(query),
                context);
    }

    @Override
    public Object toProtocolObject(Object ioQuery, CollectorContext context) {
        // The cast throws ClassCastException for input that is not an IOQuery.
        return convert((IOQuery)ioQuery, context);
    }
}
