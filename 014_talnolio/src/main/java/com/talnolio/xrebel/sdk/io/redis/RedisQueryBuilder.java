/*
 * Turns a finished Redis message tree into a RedisIOQuery, carrying its start time, duration,
 * error, stack snapshot and row count.
 */
package com.talnolio.xrebel.sdk.io.redis;

import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.RedisIOQuery;
import com.talnolio.xrebel.traces.StackSnapshot;

import java.util.ArrayList;
import java.util.List;

public class RedisQueryBuilder {

	private final RedisRowCounter rowCounter = new RedisRowCounter();

	public IOQuery build(XrRedisMessage msg, StackSnapshot stackSnapshot) {
		return new RedisIOQuery(
				msg.getCreated(),
				msg.getDuration(),
				convertMessage(msg),
				stackSnapshot,
				"redis.clients.jedis",
				rowCounter.countRows(msg),
				msg.getException()
		);
	}

	/**
	 * Converts the message and its completed sub-messages recursively, keeping their order.
	 * Sub-messages still pending are left out.
	 */
	private RedisIOQuery.Message convertMessage(XrRedisMessage msg) {
		List<XrRedisMessage> subs = msg.getSubMessages();
		List<RedisIOQuery.Message> newSubs = new ArrayList<RedisIOQuery.Message>(subs.size());
		for (XrRedisMessage sub : subs) {
			newSubs.add(convertMessage(sub));
		}

		return new RedisIOQuery.Message(msg.getCmd(), msg.getRequestBody(), newSubs);
	}
}
