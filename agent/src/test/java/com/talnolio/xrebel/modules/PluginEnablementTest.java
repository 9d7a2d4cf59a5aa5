package com.talnolio.xrebel.modules;

import com.talnolio.xrebel.conf.PropertySourceReader;
import org.junit.Test;

import java.util.Arrays;
import java.util.Properties;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * xrebel.module.&lt;name&gt; turns a plug-in off; its sub-plug-ins go off with it, and a plug-in not
 * named stays at its default.
 */
public class PluginEnablementTest {

  /**
   * The module's configure is empty; only its plug-in type matters to the registry.
   */
  private static XRebelPluginModule plugin(XRebelPluginType type) {
    return new XRebelPluginModule(type) {
      @Override
      protected void configure() {
      }
    };
  }

  @Test
  public void disablingAPluginDisablesItsSubPlugins() {
    Properties props = new Properties();
    // Only HttpCore is named. HTTP_ASYNC_CLIENT below is off because it is a sub-plug-in of
    // HTTP_CORE.
    props.setProperty("xrebel.module.http.HttpCore", "false");
    PluginMetadataRegistry registry = new PluginMetadataRegistry(new PropertySourceReader(props::getProperty),
        Arrays.asList(plugin(XRebelPluginType.HTTP_CORE), plugin(XRebelPluginType.JDBC)));

    assertFalse(registry.isEnabled(XRebelPluginType.HTTP_CORE));
    assertFalse(registry.isEnabled(XRebelPluginType.HTTP_ASYNC_CLIENT));
    assertTrue(registry.isEnabled(XRebelPluginType.JDBC));
    assertTrue(registry.isEnabled(XRebelPluginType.JDBC_SQL));
    // A name that is no plug-in reports disabled.
    assertFalse(registry.isEnabled("not-a-plugin"));
  }
}
