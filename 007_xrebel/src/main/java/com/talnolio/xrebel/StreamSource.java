/*
 * Source of named content that can be opened as an input stream.
 */
package com.talnolio.xrebel;

import java.io.IOException;
import java.io.InputStream;

public interface StreamSource {
	String getName();
	String getPath();

	@Deprecated
	int getLegacyId();

	InputStream openStream() throws IOException;
}
