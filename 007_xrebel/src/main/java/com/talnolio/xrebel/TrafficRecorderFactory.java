/*
 * Builds one RecordingWriter per call with the configured buffer size and file, and registers it
 * under its key with the recording store when one is present.
 */
package com.talnolio.xrebel;

import java.io.File;

/**
 * Creates recording writers and registers them with the recorder, if one is set.
 */
public class TrafficRecorderFactory implements StoredResourceFactory {

	private RecordingStore recorder;

	private File file;

	private int bufferSize = 10 * 1024;

	/**
	 * Defaults to a 10 * 1024 = 10240 byte buffer and no file.
	 */
	public TrafficRecorderFactory() {
		this(10 * 1024, null);
	}

	public TrafficRecorderFactory(int bufferSize, File file) {
		this.bufferSize = bufferSize;
		this.file = file;
	}

	@Override
	public StoredResource create(final String varName, final String fileSuffix, final boolean isRequest, final String charsetName) {
		final RecordingWriter w = new RecordingWriter(varName, fileSuffix, isRequest, charsetName, bufferSize, file);
		final RecordingStore r = getRecorder();
		// Without a store the writer is still returned, just not registered.
		if (r != null) {
			r.put(w.getKey(), w);
		}
		return w;

	}

	public RecordingStore getRecorder() {
		return recorder;
	}
}
