package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.core.JsonParser;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Remote configurations
 *
 */
public final class HostedConfigSource implements ConfigSource2 {

	private static final Logger LOG = LoggerFactory.getLogger("Remote Configuration");

	private final int timeoutMillis;
	/**
	 * A FutureTask runs its callable at most once, so repeated refresh or runTask calls do not
	 * fetch again; fresh values need a new instance.
	 */
	private final FutureTask<Map<String, String>> task;

	/**
	 * Volatile because it is written by the fetching thread and read by others.
	 */
	private volatile boolean loaded = false;

    /**
     * Constructs a HostedConfigSource fetching from the given url and with the given timeout.
     *
     * @param url           The xrebel hosted configurations url
     * @param timeoutMillis The timeout
     */
	HostedConfigSource(final URL url, int timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
		this.task = new FutureTask<Map<String, String>>(new Callable<Map<String, String>>() {
			@Override
			public Map<String, String> call() throws Exception {
				return readHostedConfig();
			}

			Map<String, String> readHostedConfig() throws Exception {
                String name = Thread.currentThread().getName();
                // The prefix is added only when missing, so a reused thread is not renamed twice.
                if (!name.startsWith("xrebel")) {
                    Thread.currentThread().setName("xrebel-" + name); // prefix the thread name with xrebel
                }
				Map<String, String> result = readConfig(url);
				LOG.debug("Read hosted conf: {}", result);
				return result;
			}
		});
	}

	@Override
	public void refresh() {
		// Fetches on a new thread so the caller does not wait for the network.
		new Thread(task).start();
	}


    /**
     * Run the task to read the configuration
     * @return true if the task completed without throwing, else false
     */
	protected boolean runTask() {
		// run the task
		task.run();

		// now make a "get", so we know if there was an error
		try {
			// The task has already run, so get does not block; it rethrows anything the callable
			// threw.
			task.get();
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	public Map<String, String> getWithTimeout() {
		try {
            // Any failure or timeout yields an empty map instead of an exception.
            return task.get(this.timeoutMillis, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			LOG.warn("Reading hosted conf failed: " + e);
			return Collections.emptyMap();
		}
	}

    /**
     * Reads the values if the task is done else returns an empty map
     * @return The config values
     */
	@Override
	public Map<String, String> getValues() {
		// Never waits on an unfinished fetch: values are empty until the task is done.
		if (task.isDone()) {
			return getWithTimeout();
		} else {
			return Collections.<String, String>emptyMap();
		}
	}

    /**
     * Read the hosted configuration information
     * @param url the URL of the hosted configuration
     * @return Returns the values of the remote config
     */
    private Map<String, String> readConfig(URL url) {

		InputStreamReader reader = null;
		try {
			LOG.debug("Reading hosted conf");

			URLConnection urlConnection = url.openConnection();
			// The timeout applies to connecting and to each read separately, so a whole fetch can
			// take longer.
			urlConnection.setConnectTimeout(timeoutMillis);
			urlConnection.setReadTimeout(timeoutMillis);

			reader = new InputStreamReader(urlConnection.getInputStream(), "UTF-8");
			Map<String, String> result = new ObjectMapper()
			  .enable(new JsonParser.Feature[]{JsonParser.Feature.AUTO_CLOSE_SOURCE})
			  .readValue(reader, Map.class);

			// Set only after a successful parse; on failure the map is empty and loaded stays
			// false.
			loaded = true;
			return result;
		} catch (Exception e) {
			LOG.warn("Reading remote conf failed: " + e);
			return Collections.emptyMap();
		} finally {
			StreamUtils.closeQuietly(reader);
		}
	}

	@Override
	public boolean isLoaded() {
		return loaded;
	}
}
