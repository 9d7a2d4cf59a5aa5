package com.talnolio.xrebel;

import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.http.InjectionListener;
import com.talnolio.xrebel.sdk.http.InjectionManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The browser UI pages as the agent serves them (no licence involved): the {@code <ctx>/xrebel} page
 * rendered for a request, and the toolbar injected into an HTML page of the application on its way
 * out of the response stream.
 */
public class WebUiPagesTest {

  /** The pages as shipped in the agent's resources (read from the source tree). */
  private static final File WEB_RESOURCES = new File("../014_talnolio/src/main/resources/com/talnolio/xrebel/web-resources");

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private ResourceLocator locator() throws Exception {
    Properties props = new Properties();
    props.setProperty("xrebel.web.resources_dir", WEB_RESOURCES.getAbsolutePath());
    return new ResourceLocator(new RebelConfiguration(props::getProperty, tmp.getRoot()));
  }

  @Test
  public void uiPageIsRenderedForTheRequest() throws Exception {
    ResourceLocator locator = locator();
    RebelConfiguration conf = new RebelConfiguration(new Properties()::getProperty, tmp.getRoot());

    String page = new IndexPageRenderer(conf, locator).renderTemplate(locator.loadResourceText("xrebel.html"), "1234");

    assertTrue(page.contains(">1234<"));
    // the page calls the API routes under the prefix that UsageRequestRouter routes
    assertTrue(page.contains("\"a65f4bf22bdd793dca6963ffe7fa0c62\""));
    assertFalse(page.contains("${requestId}"));
  }

  @Test
  public void toolbarIsInjectedBeforeTheBodyEnd() throws Exception {
    ResourceLocator locator = locator();
    RebelConfiguration conf = new RebelConfiguration(new Properties()::getProperty, tmp.getRoot());
    String toolbar = new InjectionHelper(null, locator, new IndexPageRenderer(conf, locator)).renderInjectHtml("bookmark-1");

    final boolean[] injected = new boolean[1];
    InjectionManager manager = new InjectionManager(toolbar, new InjectionListener() {
      @Override
      public void onChange(boolean enabled) {
        injected[0] = enabled;
      }
    }, false);
    String html = new String(manager.write("<html><body><p>Hello</p></body></html>".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);

    assertTrue(html.startsWith("<html><body><p>Hello</p>"));
    assertTrue(html.endsWith("</body></html>"));
    assertTrue(html.contains("data-request-id=\"bookmark-1\""));
    assertTrue(html.indexOf("xrebel-toolbar") < html.indexOf("</body>"));
    assertTrue(injected[0]);
  }
}
