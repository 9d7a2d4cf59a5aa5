/*
 * Asks the plug-in repository which plug-in version fits the running IDE build and caches the
 * answer for the provider's lifetime. getLatestVersion loads once: getPluginInfo builds the list
 * URL, readUrl fetches the XML with retries, parsePluginVersion pulls out the version text, and
 * normalizeVersion drops any suffix after the first dash. Any failure along that path is logged
 * and cached as an empty string, which callers receive as null.
 */
package com.talnolio.javarebel.idea.plugin.update;

import com.intellij.openapi.application.ApplicationInfo;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.common.xml.XmlUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.update.PluginLatestVersionProvider;

public class IntellijPluginLatestVersionProvider implements PluginLatestVersionProvider {
    private static final Log log = Log.getInstance(IntellijPluginLatestVersionProvider.class);

    /**
     * Null means not loaded yet. After a load it holds the normalized version, or "" when loading
     * failed or found no version, so later calls never fetch again.
     */
    private volatile String version = null;
    private static final int MAX_RETRIES = 3;

    @Override
    @Nullable
    public String getLatestVersion() {
        // Two threads that both see null can each run loadVersion; the last write wins. The cached
        // value is the same either way unless the repository answer changes in between.
        if (version == null) {
            this.version = loadVersion();
        }
        // Turns a cached "" or blank value into null, so callers get null rather than an empty
        // version.
        return StringUtils.trimToNull(version);
    }

    private String loadVersion() {
        try {
            String xml = readUrl(getPluginInfo());
            String version = parsePluginVersion(xml);
            log.debug("Latest allowed version from plugin portal: {}", version);
            return normalizeVersion(version);
        } catch (Exception e) {
            log.warn("Version loading failed", e);
            return "";
        }
    }

    private String normalizeVersion(String version) {
        // Keeps only the text before the first dash, e.g. "1.2.3-rc-1" splits into "1.2.3" and
        // "rc-1" and yields "1.2.3". A value with no dash passes through whole, and "" stays "".
        version = version.split("\\-", 2)[0];
        return StringUtils.trimToEmpty(version);
    }

    private URL getPluginInfo() throws MalformedURLException {
        String build = ApplicationInfo.getInstance().getBuild().asStringWithoutProductCode();
        // The build is sent without the product code so the repository filters versions by
        // compatible build.
        // The plug-in repository's address is the setting rebel.ide.plugins_url.
        String url = System.getProperty("rebel.ide.plugins_url", "https://plugins.jetbrains.com") + "/plugins/list/?pluginId=JRebelPlugin&build=" + build;
        return new URL(url);
    }

    private String readUrl(URL url) throws URISyntaxException, IOException, ParseException {
        log.info("Fetching version from {}", url);
        try (CloseableHttpClient http = new HttpClientBuilder().build()) {
            // Only SocketTimeoutException is retried: up to MAX_RETRIES attempts in total, one
            // second apart, with the third timeout rethrown. Any other exception, including the
            // non-200 failure below, leaves at once through loadVersion's catch.
            for (int attempt = 1; attempt <= MAX_RETRIES; attempt++) {
                try {
                    return http.execute(new HttpGet(url.toURI()), response -> {
                        // The body is read inside the handler so that it is consumed before the
                        // client closes the response.
                        if (response.getCode() == HttpStatus.SC_OK) {
                            return EntityUtils.toString(response.getEntity());
                        } else {
                            throw new IllegalStateException("Plugin version request '" + url + "' failed: " + response);
                        }
                    });
                } catch (SocketTimeoutException e) {
                    log.warn("Attempt {}/{} failed for {}: {}", attempt, MAX_RETRIES, url, e.getMessage());
                    if (attempt >= MAX_RETRIES) {
                        throw e;
                    }
                    try {
                        Thread.sleep(1000); // Wait for 1 second before retrying
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        throw new IOException("Interrupted during retry", ie);
                    }
                }
            }
        }
        return null;
    }

    @NotNull
    private String parsePluginVersion(@NotNull String xml) {
        String s;
        try {
            XPath xpath = XPathFactory.newInstance().newXPath();
            String query = "/plugin-repository/category/idea-plugin/version/text()";

            Document doc = XmlUtil.loadXmlWithErrors(xml);
            // With a string result, XPath returns the text of the first matching node, or "" when
            // nothing matches. In that case loadVersion caches "" and getLatestVersion returns
            // null.
            s = xpath.compile(query).evaluate(doc);
        } catch (IOException | SAXException | XPathException | ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        return s;
    }
}
