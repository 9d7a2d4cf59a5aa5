/*
 * Tracks Redis traffic per connection key and reports each finished exchange as an IO query.
 * registerSend opens a message for a key, or adds a pipelined sub-message to the open one. Flushes
 * and reads add their measured time. A read either completes the top-level message or pairs its
 * response with a pending sub-message. Any error ends the message at once and reports it. The
 * shared map is synchronized, and its weak keys let an entry disappear once its key object is
 * garbage-collected.
 */
package com.talnolio.xrebel.sdk.io.redis;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

@Singleton
public class RedisCollector {

	private static final Logger log = LoggerFactory.getLogger("Redis");

	private Map<Object, XrRedisMessage> ongoingRequests = Collections.synchronizedMap(new WeakHashMap<Object, XrRedisMessage>());

	private IOCollector underlying;

	private RedisQueryBuilder queryBuilder = new RedisQueryBuilder();

	@Inject
	public RedisCollector(IOCollector underlying) {
		this.underlying = underlying;
	}

	public void registerSend(Object key, String cmd, TimeMeasurement time, Exception error, byte[]... args) {
		// A null varargs array becomes an empty one, so messages never hold a null request body.
		byte[][] requestBody = args != null ? args : new byte[0][0];
		XrRedisMessage parent = ongoingRequests.get(key);
		if (parent == null) {
			parent = new XrRedisMessage(cmd, error, requestBody);
			ongoingRequests.put(key, parent);
		} else {
			parent.getOnGoingSubMessages().add(new XrRedisMessage(cmd, error, requestBody));
		}

		parent.incrementDuration(time.durationInNanos);

		if (error != null) {
			parent.setException(error);
			forceMessageEnd(parent, key);
		}
	}

	public void registerFlush(Object key, TimeMeasurement time, Exception error) {
		XrRedisMessage r = ongoingRequests.get(key);
		if (r == null) {
			log.info("Ongoing request not found for: " + key);
			return;
		}
		r.incrementDuration(time.durationInNanos);
		if (error != null) {
			r.setException(error);
			forceMessageEnd(r, key);
		}
	}

	public void registerRead(Object key, Object value, TimeMeasurement time, Exception error) {
		XrRedisMessage r = ongoingRequests.get(key);
		if (r == null) {
			log.info("Ongoing request not found for: " + key);
			return;
		}
		r.incrementDuration(time.durationInNanos);
		if (error != null) {
			r.setException(error);
			forceMessageEnd(r, key);
			return;
		}

		if (r.getOnGoingSubMessages().isEmpty()) {
			r.setResponseBody(value);
			ongoingRequests.remove(key);
			report(r);
		} else {
			// Pairs the response with the last pending sub-message. With sends A then B pending,
			// this read completes B and leaves A pending.
			XrRedisMessage subMessage = r.getOnGoingSubMessages().remove(r.getOnGoingSubMessages().size() - 1);
			subMessage.setResponseBody(value);
			r.getSubMessages().add(subMessage);
		}
	}

	protected void report(XrRedisMessage r) {
		if (!underlying.isActive()) {
			return; //fast pass, no need to build the object
		}

		underlying.add(queryBuilder.build(r, underlying.stackProvider().getStackSnapshot()));
	}

	private void forceMessageEnd(XrRedisMessage r, Object key) {
		// Removing the key first means later flushes or reads for it only log "not found" and are
		// dropped. Pending sub-messages are reported without responses.
		ongoingRequests.remove(key);
		r.getSubMessages().addAll(r.getOnGoingSubMessages());
		report(r);
	}
}
