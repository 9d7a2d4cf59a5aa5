/*
 * Captures a session's id and all of its attributes at construction. Later reads come from this
 * snapshot, not the live session.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.servlet.XrHttpSession;
import com.talnolio.xrebel.session.SessionSnapshotSource;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class SessionSnapshot implements SessionSnapshotSource {

	private static final Logger logger = LoggerFactory.getLogger("Session");

	private final SessionBlacklist sessionBlacklist;
	private final Object sessionId;
	private final Map<String, Object> attributes;

	public SessionSnapshot(final XrHttpSession session, final SessionBlacklist sessionBlacklist) {
		this.sessionBlacklist = sessionBlacklist;
		this.sessionId = SessionIds.getSessionId(session);
		this.attributes = snapshotAttributes(session);
	}

	@Override
	public Object getSessionId() {
		return sessionId;
	}

	@Override
	public Map<String, Object> getAttributes() {
		return attributes;
	}

	private static Map<String, Object> snapshotAttributes(XrHttpSession session) {
		Map<String, Object> attributeMap = new HashMap<String, Object>();
		// The map holds the same attribute objects, not copies. Only the name-to-value mapping is
		// fixed, and HashMap accepts a null value.
		Enumeration<String> enumeration = session.getAttributeNames();
		int attributeNameCount = 0;
		while (enumeration.hasMoreElements()) {
			String name = enumeration.nextElement();
			Object value = session.getAttribute(name);
			attributeMap.put(name, value);
			attributeNameCount++;
		}
		// The count equals the map size unless a name repeats in the enumeration. In that case the
		// later value overwrites the earlier one.
		logger.debug("Number of attributes in session: " + attributeNameCount);
		return attributeMap;
	}
}
