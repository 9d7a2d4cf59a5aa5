/*
 * Gathers remoting metrics for the stats reports sent from the IDE. getPropertiesProvider builds
 * one property map from sync counts, sync times, Eclipse project stats, client settings, server
 * and module counts and JVM details. getRemoteServerStatsProvider queries each distinct remote
 * server and passes the merged result, together with a preferences-backed cache, to
 * FallbackMetricsProvider. updateRemoteStatsCache refreshes that cache when it reports itself
 * stale, and getMessagingCallbackProvider resets per-report data after a report is sent. Remote
 * servers come from modules with remote server support plus any broker servers given to
 * setBrokerServers.
 */
package com.talnolio.jrebel.remoting.metrics;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;
import com.talnolio.jrebel.remoting.RemotingContext;
import com.talnolio.jrebel.remoting.metrics.provider.AdditionalMetricsPropertiesProvider;
import com.talnolio.jrebel.remoting.metrics.provider.CachedMetricsProvider;
import com.talnolio.jrebel.remoting.metrics.provider.FallbackMetricsProvider;
import com.talnolio.jrebel.remoting.metrics.provider.MergingMetricsProvider;
import com.talnolio.jrebel.remoting.metrics.provider.MessagingCallbackProvider;
import com.talnolio.jrebel.remoting.metrics.provider.RemoteServerMetricsProvider;
import com.talnolio.jrebel.remoting.metrics.provider.source.RemotingServerMetricsSource;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.StatisticsNormalizationUtil;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.Product;

public class RemotingMetrics {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(RemotingMetrics.class);

  /**
   * Keys that MergingMetricsProvider is given for combining values across remote servers; the set
   * is built once when the class loads.
   */
  public static Set<String> MERGE_METRIC_KEY_SET = getMergeMeticsKeySet();
  private final RemotingContext context;
  /** Servers reached through a broker; they take part in the remote metrics like the modules' servers. */
  private volatile List<RemoteServerConfiguration> brokerServers = Collections.emptyList();

  public RemotingMetrics(RemotingContext context) {
    this.context = context;
  }

  public void setBrokerServers(List<RemoteServerConfiguration> brokerServers) {
    // The list is copied and the volatile field is replaced as a whole. Later changes to the
    // caller's list therefore don't reach getAllRemoteServers, and readers see one complete list.
    this.brokerServers = new ArrayList<>(brokerServers);
  }

  /**
   * @return additional properties, sent along with constant properties to the
   *         stats server.
   */
  public AdditionalMetricsPropertiesProvider getPropertiesProvider() {
    // Maps are merged in this order into an insertion-ordered map, so a key produced by two
    // sources keeps its first position but takes the later source's value. A new SyncTimer is made
    // on every call and reads the stats file each time the provider runs.
    return () -> {
      Map<String, Object> props = new LinkedHashMap<>();
      props.putAll(context.getSyncCounter().getProps());
      props.putAll(new SyncTimer().getProps(context));
      props.putAll(getRemoteProjectStats());
      props.putAll(JRebelClientAdapter.getInstance().getClientSettings().getMetricsProperties());
      props.putAll(getRemotingStats());
      props.putAll(RemotingMetrics.getJavaVersionProperties());
      return props;
    };
  }

  public AdditionalMetricsPropertiesProvider getRemoteServerStatsProvider() {
    return new AdditionalMetricsPropertiesProvider() {
      @Override
      public Map<String, Object> get() {
        // The server list is computed on every get call, so module or broker changes made after
        // the provider was created are picked up.
        List<RemoteServerConfiguration> remoteServers = getAllRemoteServers();
        MergingMetricsProvider mergingMetricsProvider = createMergingMetricsProvider(filterDistinct(remoteServers));
        CachedMetricsProvider cachedMetricsProvider = createCachedMetricsProvider();
        return new FallbackMetricsProvider(mergingMetricsProvider, cachedMetricsProvider).get();
      }
    };
  }

  public void updateRemoteStatsCache(RemoteServerConfiguration remote) {
    CachedMetricsProvider cached = createCachedMetricsProvider();
    if (cached.shouldUpdate()) {
      log.info("Remote metrics cache is stale, try to update");
      List<RemoteServerConfiguration> remoteServers = new ArrayList<>();
      // The given server goes in first, so filterDistinct keeps this one when another
      // configuration shares its protocol, host and port.
      remoteServers.add(remote);
      remoteServers.addAll(getAllRemoteServers());
      // updateCacheValues gets a provider over the distinct servers; its boolean result is only
      // logged.
      boolean updated = cached.updateCacheValues(createMergingMetricsProvider(filterDistinct(remoteServers)));
      log.info(updated ? "Cache was update" : "Cache was not update");
    } else {
      log.info("Remote metrics cache is up to date");
    }
  }

  private static MergingMetricsProvider createMergingMetricsProvider(List<RemoteServerConfiguration> remoteServers) {
    List<RemoteServerMetricsProvider> providers = new ArrayList<>();
    for (RemoteServerConfiguration server : remoteServers) {
      // One source and one provider are made per server; the merge over them uses
      // MERGE_METRIC_KEY_SET.
      RemotingServerMetricsSource source = new RemotingServerMetricsSource(server);
      providers.add(new RemoteServerMetricsProvider(source));
    }
    return new MergingMetricsProvider(MERGE_METRIC_KEY_SET, providers);
  }

  @NotNull
  private static CachedMetricsProvider createCachedMetricsProvider() {
    // The cache lives in the shared IDE preferences, so each new instance sees the values stored
    // by earlier ones.
    Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
    return new CachedMetricsProvider(prefs);
  }

  /**
   * Filters remote servers with same host and port (but different path)
   */
  @NotNull
  private static List<RemoteServerConfiguration> filterDistinct(List<RemoteServerConfiguration> remotes) {
    List<RemoteServerConfiguration> uniqueRemotes = new ArrayList<>();
    Set<String> uniqueHostAndPort = new HashSet<>();

    for (RemoteServerConfiguration remote : remotes) {
      try {
        URL url = remote.getUrl().toURL();
        if (uniqueHostAndPort.add(url.getProtocol() + url.getHost() + url.getPort())) {
          uniqueRemotes.add(remote);
        }
      } catch (MalformedURLException e) {
        // A server whose URL can't become a java.net.URL is left out and only logged at trace
        // level.
        log.trace("Invalid remote url: {}", remote.getUrl());
      }
    }
    return uniqueRemotes;
  }

  /**
   * Scans all project modules and find all remote server configurations
   * @return List of all remote servers, could contain duplicated hosts and ports
   */
  @NotNull
  private List<RemoteServerConfiguration> getAllRemoteServers() {
    RemoteServerConfigurations configurations = context.getConfigurations();
    // The insertion-ordered set drops equal configurations while keeping module servers ahead of
    // broker servers; entries without a URL are skipped in both loops.
    Set<RemoteServerConfiguration> allRemotes = new LinkedHashSet<>();
    for (IdeModule m : getRemotingModules()) {
      for (RemoteServerConfiguration r : configurations.getRemoteServersForModule(m)) {
        if (r.getUrl() == null) {
          continue;
        }
        allRemotes.add(r);
      }
    }
    for (RemoteServerConfiguration r : brokerServers) {
      if (r.getUrl() != null) {
        allRemotes.add(r);
      }
    }
    return new ArrayList<>(allRemotes);
  }

  /**
   * See {@link StatisticsNormalizationUtil#normalizeJavaMajor(String)} for the toolchain for normalization
   *
   * @return a map of property values for Java version, vendor and generation
   */
  private static Map<String, Object> getJavaVersionProperties() {
    Map<String, Object> props = new HashMap<>();
    props.put(MixPanelProperties.METRICS_KEY_IDE_JVM_VERSION, System.getProperty("java.version"));
    // The same java.version string is sent raw and, through normalizeJavaMajor, as a generation
    // value.
    props.put(MixPanelProperties.METRICS_KEY_IDE_JVM_GENERATION,
        StatisticsNormalizationUtil.normalizeJavaMajor(System.getProperty("java.version")));
    props.put(MixPanelProperties.METRICS_KEY_IDE_JVM_VENDOR, System.getProperty("java.vendor"));
    return props;
  }

  private Map<String, Object> getRemotingStats() {
    Map<String, Object> props = new HashMap<>();
    props.put(MixPanelProperties.REMOTE_SYNC_AUTOMATICALLY,
        JRebelClientAdapter.getInstance().getClientSettings().isRemoteSyncOnBuild().getMetricValue());
    // The total counts all instance servers; the active count includes only those with sync
    // enabled.
    props.put(MixPanelProperties.REMOTE_SERVERS_TOTAL, context.getConfigurations().getInstanceServers().size());
    props.put(MixPanelProperties.REMOTE_SERVERS_ACTIVE, context.getConfigurations().getSyncEnabledInstanceServers().size());

    List<? extends IdeModule> modules = IdeInstance.getInstance().getModules();
    int enabledModulesCount = 0;
    int modulesCount = 0;
    // The two counters are independent, and a module with both JRebel and remote server support
    // enabled counts in each. modulesCount counts JRebel-enabled modules and goes under
    // ide.projects-with-jrebel; enabledModulesCount counts remote-enabled modules and goes under
    // remote.projects.
    for (IdeModule m : modules) {
      if (m.isJRebelEnabled()) {
        modulesCount++;
      }
      if (m.isRemoteServerSupportEnabled()) {
        enabledModulesCount++;
      }
    }
    log.trace("found " + modulesCount + " JRebel modules");
    log.trace("found " + enabledModulesCount + " remote modules");
    props.put(MixPanelProperties.METRICS_KEY_NUMBER_OF_IDE_REMOTE_MODULES, enabledModulesCount);
    props.put("ide.projects-with-jrebel", modulesCount);
    return props;
  }

  /**
   * Callback code executed after each transmission to the stats server.
   */
  public MessagingCallbackProvider getMessagingCallbackProvider() {
    // Both callbacks reset per-report data after sending. SyncCounter clears the per-report sync
    // count and SyncTimer deletes the sync time file, so the next report starts from empty while
    // the total sync count is kept.
    return () ->
      new MessageInterceptor[] {
        context.getSyncCounter().getMessagingCallback(),
        new SyncTimer().getMessagingCallback(context),
    };
  }

  private Map<String, Object> getRemoteProjectStats() {
    // Project stats are produced only when the client product is Eclipse; any other product gets
    // an empty map.
    if (!Product.ECLIPSE.equals(JRebelClientAdapter.getInstance().getClientSettings().getProduct())) {
      log.trace("Cant send project remote server conf stats, as it's not eclipse, but {}",
          JRebelClientAdapter.getInstance().getClientSettings().getProduct());
      return Collections.emptyMap();
    }
    List<IdeModule> modules = getRemotingModules();
    int syncCount = context.getSyncCounter().getTotalSyncCount();
    // Skips when there are no remote modules and no sync has ever been counted.
    if (modules.isEmpty() && syncCount == 0) {
      log.trace("Cant send project remote server conf stats. Remote projects count: {}, total sync count: {}",
          modules.size(), syncCount);
      return Collections.emptyMap();
    }
    RemoteServerConfigurations configurations = context.getConfigurations();
    int explicitProjectsCount = 0;
    for (IdeModule m : modules) {
      RemoteServerConfigurations.ServerSelection serverSelection = configurations.getServerSelection(m);
      if (RemoteServerConfigurations.ServerSelection.EXPLICIT_INSTANCE.equals(serverSelection)) {
        explicitProjectsCount++;
      }
    }
    log.trace("Explicit projects: {}, SyncCount: {}", explicitProjectsCount, syncCount);
    Map<String, Object> remoteProperties = new HashMap<>();
    // The key is added only if some project chose an explicit instance or a sync has happened. For
    // example, 2 remote modules with none explicit and a total sync count of 0 pass the check
    // above yet return an empty map, while a total of 5 sends a count of 0.
    if (explicitProjectsCount > 0 || syncCount > 0) {
      remoteProperties.put(MixPanelProperties.METRICS_KEY_PROJECTS_EXPLICIT_CONFIG_COUNT, explicitProjectsCount);
    }
    return remoteProperties;
  }

  /**
   * The module list is taken fresh from the IDE on each call, and only modules with remote server
   * support are kept.
   */
  private static List<IdeModule> getRemotingModules() {
    List<IdeModule> enabledModules = new ArrayList<>();
    for (IdeModule m : IdeInstance.getInstance().getModules()) {
      if (m.isRemoteServerSupportEnabled()) {
        enabledModules.add(m);
      }
    }
    return enabledModules;
  }

  @NotNull
  private static HashSet<String> getMergeMeticsKeySet() {
    // Returns a new mutable HashSet holding the Docker and Vagrant keys.
    return new HashSet<>(
        Arrays.asList(
            MixPanelProperties.METRICS_KEY_REMOTE_DOCKER,
            MixPanelProperties.METRICS_KEY_REMOTE_VAGRANT
        )
    );
  }

  /**
   * Property key names used in the reported metric maps.
   */
  public interface MixPanelProperties {
    String REMOTE_SYNC_AUTOMATICALLY = "remote.sync-automatically";
    String REMOTE_SERVERS_TOTAL = "remote.servers-total";
    String REMOTE_SERVERS_ACTIVE = "remote.servers-active";
    String METRICS_KEY_REMOTE_DOCKER = "remote.docker";
    String METRICS_KEY_REMOTE_VAGRANT = "remote.vagrant";
    String METRICS_KEY_NUMBER_OF_IDE_REMOTE_MODULES = "remote.projects";
    String METRICS_KEY_PROJECTS_EXPLICIT_CONFIG_COUNT = "remote.projects-explicit-config-count";
    String METRICS_KEY_REMOTE_INSTALLATION_GUID = "remote-installation-guid";
    String METRICS_KEY_IDE_JVM_VERSION = "ide.jvm.version";
    String METRICS_KEY_IDE_JVM_GENERATION = "ide.jvm.generation";
    String METRICS_KEY_IDE_JVM_VENDOR = "ide.jvm.vendor";
  }
}
