package org.zeroturnaround.jrebel.client.spi;

import com.talnolio.http.ProxyProvider;
import com.talnolio.jrebel.ide.common.IdeInstance;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The IDE's client settings: which agent it uses, what the IDE is, and the settings the shared
 * client code reads. The IDE's {@link JRebelClientAdapter} hands its implementation out.
 */
public abstract class JRebelClientSettings {

  /**
   * Key in the IDE instance's storage.
   */
  static final String KEY_NOTIFICATIONS_ENABLED = "notificationsEnabled";

  /** Which agent the IDE launches: the one shipped with the plug-in or one from a given path. */
  public enum AgentSelection {
    /**
     * getExternalAgentPath is only read with EXTERNAL.
     */
    GRIFFIN,
    EXTERNAL
  }

  /** Whether remote servers are synchronized after each build. */
  public enum SyncOnBuildState {
    ENABLED("enabled"),
    DISABLED("disabled");

    /**
     * The lowercase text reported in metrics, not the constant's name.
     */
    private final String metricValue;

    SyncOnBuildState(String metricValue) {
      this.metricValue = metricValue;
    }

    /** The value reported in usage metrics. */
    public String getMetricValue() {
      return metricValue;
    }
  }

  public abstract String getCoreVersion();

  public abstract String getIdePluginVersion();

  public abstract String getIdePluginBuild();

  @NotNull
  public abstract String getIdeName();

  public abstract String getIdeProduct();

  public abstract String getIdePlatformVersion();

  public abstract String getIdeVersion();

  @NotNull
  public abstract Product getProduct();

  @NotNull
  public abstract AgentSelection getAgentSelection();

  @Nullable
  public abstract String getExternalAgentPath();

  /**
   * Despite the name, this returns a state, not a boolean.
   */
  @NotNull
  public abstract SyncOnBuildState isRemoteSyncOnBuild();

  protected abstract void switchJRebelClientToGriffinImpl();

  /** Makes the IDE launch the agent shipped with the plug-in. */
  public void switchJRebelClientToGriffin() {
    // Callers use this; subclasses implement the Impl method.
    switchJRebelClientToGriffinImpl();
  }

  /** Where the IDE side keeps temporary files. */
  /** The IDE's proxy settings, or null when the IDE offers none. */
  @Nullable
  public ProxyProvider getProxyProvider() {
    // No proxy by default; an IDE overrides this to offer its own.
    return null;
  }

  public File getIdeTempFolder() {
    // Defaults to the JVM's java.io.tmpdir.
    return new File(System.getProperty("java.io.tmpdir"));
  }

  /** Whether the plug-in shows its pop-up notifications (kept in the IDE instance's storage; on by default). */
  public boolean isNotificationsEnabled() {
    IdeInstance ide = IdeInstance.getInstance();
    // With no IDE instance, or no stored value, notifications count as enabled.
    return ide == null || ide.storage().getProperty(KEY_NOTIFICATIONS_ENABLED, true);
  }

  /** One line for the log describing the IDE and the agent it uses. */
  public String getConfigClientString() {
    // Example shape: "<ide> <version> (<product> <platform>), plug-in <v> build <b>, agent
    // EXTERNAL <path>". The path is appended only for EXTERNAL.
    return getIdeName() + " " + getIdeVersion() + " (" + getIdeProduct() + " " + getIdePlatformVersion() + "), plug-in "
        + getIdePluginVersion() + " build " + getIdePluginBuild() + ", agent " + getAgentSelection()
        + (getAgentSelection() == AgentSelection.EXTERNAL ? " " + getExternalAgentPath() : "");
  }

  /** Properties from a resource next to the settings class; empty when it is missing. */
  protected Properties loadPropertiesFrom(String resource) {
    Properties properties = new Properties();
    // getClass() is the runtime subclass, so a name without a leading "/" resolves in the
    // subclass's package.
    try (InputStream in = getClass().getResourceAsStream(resource)) {
      if (in != null) {
        properties.load(in);
      }
    } catch (IOException e) {
      // an unreadable resource reads as empty
    }
    return properties;
  }

  /** The version of the agent the IDE is configured with. */
  public String getConfigVersion() {
    // Same as the core version.
    return getCoreVersion();
  }

  /** The IDE's own properties sent with usage metrics; an IDE adds its own on top. */
  public Map<String, Object> getMetricsProperties() {
    // A new mutable map on every call, so an overriding IDE can add entries.
    Map<String, Object> props = new HashMap<String, Object>();
    props.put("ide.name", getIdeName());
    props.put("ide.version", getIdeVersion());
    props.put("ide.plugin.version", getIdePluginVersion());
    return props;
  }
}
