/*
 * Keeps the IDE's model of broker connections and mirrors each broker's zones, JVMs and modules
 * into it. addBroker builds a Broker whose zone-update callback runs updateBroker, which compares
 * the agent's current zones with the model and adds, updates or removes entries. Each module
 * created along the way is registered in brokerNodeMapping, and onRemotingSyncFinished later uses
 * that mapping to mark modules as synced or failed. Most changes end with triggerUiRefresh, which
 * resets the broker service view in every open project.
 */
package com.talnolio.javarebel.idea.plugin.broker;

import com.intellij.execution.services.ServiceEventListener;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.talnolio.broker.agent.BrokerConnectionConfig;
import com.talnolio.broker.agent.ConnectionStatus;
import com.talnolio.broker.agent.ConnectionStatusListener;
import com.talnolio.broker.agent.ide.IdeAgent;
import com.talnolio.broker.agent.ide.listener.TcpProxyListener;
import com.talnolio.broker.agent.ide.proxy.TcpProxy;
import com.talnolio.broker.agent.ssl.BrokerSessionX509TrustManager;
import com.talnolio.broker.protocol.model.JVM;
import com.talnolio.broker.protocol.model.RemoteModule;
import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.javarebel.idea.plugin.broker.metrics.IntellijBrokerMetrics;
import com.talnolio.javarebel.idea.plugin.broker.ui.BrokerServiceViewContributor;
import com.talnolio.javarebel.idea.plugin.broker.ui.action.UserActionException;
import com.talnolio.javarebel.idea.plugin.broker.ui.model.Broker;
import com.talnolio.javarebel.idea.plugin.broker.ui.model.BrokerConfiguration;
import com.talnolio.javarebel.idea.plugin.broker.ui.model.BrokerNode;
import com.talnolio.javarebel.idea.plugin.broker.ui.model.Jvm;
import com.talnolio.javarebel.idea.plugin.broker.ui.model.JvmNode;
import com.talnolio.javarebel.idea.plugin.broker.ui.model.RemoteServerModule;
import com.talnolio.javarebel.idea.plugin.broker.ui.model.Zone;
import com.talnolio.javarebel.idea.plugin.broker.ui.model.ZoneNode;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.Transaction;

import io.netty.channel.Channel;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;
import org.zeroturnaround.jrebel.ide.common.metrics.BrokerStatsPropertiesProvider;

public class BrokerService implements Disposable {

  /**
   * Read once when the class loads, from the rebel.broker.debug setting; it defaults to false.
   */
  public static final boolean BROKER_DEBUG = RebelConf.getBooleanOrDefault("rebel.broker.debug", false);

  private static final Log log = Log.getInstance(BrokerService.class);

  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(BrokerService.class);

  /**
   * Keyed by the URL string exactly as configured. Insertion order is kept, so getBrokers returns
   * brokers in the order they were added. The map is a plain LinkedHashMap with no
   * synchronization.
   */
  private Map<String, Broker> brokers = new LinkedHashMap<String, Broker>();

  private final BrokerNodeMapping brokerNodeMapping = new BrokerNodeMapping();

  public BrokerService() {
    log.info("Creating new BrokerService");
  }

  /**
   * A duplicate URL throws UserActionException before anything is built. Every later failure is
   * logged to both logs and swallowed, so if it happens before the put, the caller gets no
   * exception and no broker is added.
   */
  public void addBroker(final BrokerConfiguration conf) throws UserActionException {
    String url = conf.getUrl();
    log.info("addService url={}", url);
    if (brokers.containsKey(url)) {
      throw new UserActionException("A broker with such URL already exists. Cannot add duplicate.");
    }

    try {
      // The same list object is given to the trust manager and, through setSessionCertificates, to
      // the broker.
      List<X509Certificate> sessionCertificates = new ArrayList<X509Certificate>();
      JRebelClientSettings clientSettings = JRebelClientAdapter.getInstance().getClientSettings();

      BrokerConnectionConfig connectionConfig = BrokerConnectionConfig.builder()
          .url(URI.create(conf.getUrl()))
          .token(conf.getAuthToken())
          .trustManager(new BrokerSessionX509TrustManager(sessionCertificates))
          .build();

      // The zone listener finds the broker again through connectionConfig's URL string. If that
      // lookup misses, for example after deleteBroker, updateBroker only refreshes the UI.
      Broker broker = new Broker(conf.getUrl(), brokerBuilder -> brokerBuilder
          .connectionConfig(connectionConfig)
          .zoneUpdateListener(zoneId -> updateBroker(connectionConfig.getUrl().toString(), zoneId))
          .consoleLogger(new IdeConsoleLoggerBridge(consoleLog))
          .metricsSender(IntellijBrokerMetrics.getInstance())
          .name(String.format("%s %s %s", clientSettings.getProduct(), clientSettings.getIdeName(), clientSettings.getIdeVersion()))
          .product(clientSettings.getProduct().toString())
          .productVersion(clientSettings.getIdeVersion())
      );

      BrokerStatsPropertiesProvider.getInstance().onBrokerDetected(conf.getUrl());
      IdeAgent ideAgent = broker.getIdeAgent();

      broker.setSessionCertificates(sessionCertificates);

      ideAgent.registerBrokerConnectionListener(new ConnectionStatusListener() {
        @Override
        public void onStatusChange(ConnectionStatus status, Throwable cause) {
          if (ConnectionStatus.CONNECTED.equals(status)) {
            BrokerStatsPropertiesProvider.getInstance().onBrokerConnected(conf.getUrl());
          }
        }
      });

      // The broker is stored before any connect attempt, so zone updates that arrive once
      // connected can find it in the map.
      brokers.put(url, broker);

      // Connecting right away is the default; setting rebel.ide.broker.connect_on_startup to false
      // leaves the broker added but disconnected.
      if (RebelConf.getBooleanOrDefault("rebel.ide.broker.connect_on_startup", true)) {
        connectToBroker(broker);
      }
    } catch (Exception e) {
      log.error("Failed to add broker", e);
      consoleLog.error("Failed to add broker. {}", e.getMessage(), e);
    }
  }

  /**
   * The duplicate check runs only when the URL changes. The broker is then always deleted and
   * rebuilt, even with the same URL. If addBroker fails internally, the old broker is already
   * gone.
   */
  public void editBroker(Broker broker, BrokerConfiguration conf) throws UserActionException {
    log.info("editBroker in thread {}", Thread.currentThread().getName());

    log.info("changing url \"{}\" -> \"{}\"", broker.getUrlString(), conf.getUrl());

    if (!broker.getUrlString().equals(conf.getUrl())) {
      if (brokers.containsKey(conf.getUrl())) {
        throw new UserActionException("A broker with such URL already exists. Cannot add duplicate.");
      }
    }
    deleteBroker(broker);
    addBroker(conf);
  }

  /**
   * Each close is wrapped on its own, so one failing agent does not stop the others from closing.
   */
  public void dispose() {
    for (Broker broker : brokers.values()) {
      try {
        broker.getIdeAgent().close();
      } catch (Exception e) {
        log.error(e);
      }
    }
  }

  public Broker getBroker(String urlString) {
    return brokers.get(urlString);
  }

  /**
   * Returns the map's live values view, not a copy.
   */
  public Collection<Broker> getBrokers() {
    return brokers.values();
  }

  /**
   * A null updateZoneId reconciles every zone; otherwise only that zone is touched. Example: model
   * zones {a,b}, agent zones {b,c}. With null, a is removed, b is updated and c is added. With
   * "c", only c is added.
   */
  private void updateBroker(String brokerUrl, String updateZoneId) {
    Broker broker = brokers.get(brokerUrl);
    if (broker != null) {
      IdeAgent ideAgent = broker.getIdeAgent();

      Map<String, List<JVM>> updatedZones = ideAgent.getZones();

      // This snapshot is taken before any removal, so the first loop iterates the snapshot while
      // removeZone changes the broker's own list. Collectors.toMap throws IllegalStateException if
      // two zones share an id.
      Map<String, Zone> currentIdeZoneModels = broker.getZones().stream().collect(Collectors.toMap(Zone::getId, Function.identity()));
      for (Zone currentIdeZoneModel : currentIdeZoneModels.values()) {
        String zoneId = currentIdeZoneModel.getId();
        if (updateZoneId != null && !updateZoneId.equals(zoneId) ) {
          continue;
        }
        if (!updatedZones.containsKey(zoneId)) {
          removeZone(broker, ideAgent, currentIdeZoneModel);
        }
      }

      for (Map.Entry<String, List<JVM>> e : updatedZones.entrySet()) {
        String zoneId = e.getKey();
        if (updateZoneId != null && !updateZoneId.equals(zoneId) ) {
          continue;
        }
        // A zone removed in the first pass is absent from updatedZones, so it is never looked up
        // here.
        Zone ideZone = currentIdeZoneModels.get(zoneId);
        if (ideZone != null) {
          updateZone(broker, ideAgent, ideZone, e.getValue());
        } else {
          addZone(broker, ideAgent, zoneId, e.getValue());
        }
      }

      // Metrics receive every JVM of this broker across all zones, even when only one zone was
      // updated.
      IdeRemoting.getInstance().getMetrics().setBrokerServers(collectBrokerJvmsAsRemoteServerConf(broker));
    }

    // The refresh runs whether or not the broker was found.
    triggerUiRefresh();
  }

  /**
   * Builds one sync-enabled broker server entry per JVM, using the sync URL that addJvm built.
   */
  private static List<RemoteServerConfiguration> collectBrokerJvmsAsRemoteServerConf(Broker broker) {
    List<RemoteServerConfiguration> ret = new ArrayList<RemoteServerConfiguration>();
    for (Zone zone :  broker.getZones()) {
      for (Jvm jvm : zone.getJvms()) {
        RemoteServerConfiguration server = new RemoteServerConfiguration();
        server.setUrl(URI.create(jvm.getSyncUrl()));
        server.setSyncEnabled(true);
        server.setBrokerServer(true);
        server.setBrokerJvmId(jvm.getId());
        ret.add(server);
      }
    }

    return ret;
  }

  /**
   * Updates a Zone in IDE Models with changes from the Broker Models from IDE Library
   *
   * @param broker @see Broker
   * @param ideAgent in this update this points to the updated broker object
   * @param ideZone Zone in current UI Models
   * @param jvms Jvm Models from IDE Library
   */
  private void updateZone(Broker broker, IdeAgent ideAgent, Zone ideZone, List<JVM> jvms) {
    // Model ids are strings and agent ids are UUIDs. The comparisons below convert between them,
    // so a model id that is not a valid UUID makes UUID.fromString throw.
    Set<String> oldIds = ideZone.getJvms().stream().map(Jvm::getId).collect(Collectors.toSet());
    Set<UUID> newIds = jvms.stream().map(JVM::getId).collect(Collectors.toSet());

    for (Jvm jvm : ideZone.getJvms()) {
      if (!newIds.contains(UUID.fromString(jvm.getId()))) {
        removeJvm(broker, ideZone, jvm);
      }
    }
    for (JVM jvm : jvms) {
      if (!oldIds.contains(jvm.getId().toString())) {
        addJvm(ideZone, jvm);
      } else {
        // For JVMs that already exist, only their module list is reconciled; the name, remoting
        // and debugger fields set in addJvm are left as they were.
        updateJvm(ideZone.getJvm(jvm.getId().toString()), jvm);
      }
    }
  }

  /**
   * Compares modules by their numeric id: ids only in the model are removed, and ids only on the
   * agent are added and registered. toMap throws if either side repeats an id.
   */
  private void updateJvm(Jvm ideJvm, JVM jvm) {
    log.info("Updating jvm {} from  {}", jvm.getId(), jvm);
    List<RemoteServerModule> ideModules = ideJvm.getModules();
    Map<Long, RemoteServerModule> oldModules = ideModules.stream().collect(Collectors.toMap(RemoteServerModule::getId, Function.identity()));
    Map<Long, RemoteModule> newModules = jvm.getRemoteModules().stream().collect(Collectors.toMap(RemoteModule::getId, Function.identity()));

    for (Map.Entry<Long, RemoteServerModule> e: oldModules.entrySet()) {
      if (!newModules.containsKey(e.getKey())) {
        log.info("Removing module {} from JVM {}", e.getValue(), ideJvm);
        ideModules.remove(e.getValue());
      }
    }
    for (Map.Entry<Long, RemoteModule> e : newModules.entrySet()) {
      RemoteModule remoteModule = e.getValue();
      if (!oldModules.containsKey(remoteModule.getId())) {
        log.info("Adding module {} to JVM {}", remoteModule, ideJvm);
        RemoteServerModule remoteServerModule = new RemoteServerModule(remoteModule.getId(), remoteModule.getRemoteId(), ideJvm);
        ideModules.add(remoteServerModule);
        // Registered under this JVM's id plus the module's remote id, which is the key
        // updateRemoteServerModuleSyncState looks up.
        brokerNodeMapping.registerRemoteServerModule(remoteServerModule);
      }
    }
  }

  /**
   * Adds a new Zone into IDE Models based on Broker Model from IDE Library
   *
   * @param broker @see Broker
   * @param ideAgent in this update this points to the updated broker object
   * @param jvms Jvm Models from IDE Library
   */
  private void addZone(Broker broker, IdeAgent ideAgent, String zoneId, List<JVM> jvms) {
    // The zone id is used as both the id and the display name.
    Zone zone = new Zone(zoneId, zoneId, broker);
    log.info("Adding zone {}", zone.getId());
    broker.getZones().add(zone);

    for (JVM jvm : jvms) {
      addJvm(zone, jvm);
    }
  }

  private void addJvm(Zone zone, JVM jvm) {
    // The URL path is built from the zone id and the JVM UUID, for example
    // /zone/dev/<jvm-uuid>/sync for zone "dev".
    String syncUrl = "http://broker-gatway.local/zone/" + zone.getId() + "/" + jvm.getId().toString() + "/sync";
    // The debugger counts as enabled only for a non-null port above zero; null, 0 or a negative
    // port disables it.
    boolean debuggerEnabled = jvm.getDebuggerPort() != null && jvm.getDebuggerPort() > 0;

    // The JVM id is stored as the UUID's string form, which updateZone and startDebuggerProxy
    // parse back with UUID.fromString.
    Jvm newJvm = new Jvm(jvm.getId().toString(), zone, jvm.getName(), jvm.getRemoting(), syncUrl, debuggerEnabled);

    for (RemoteModule remoteModule : jvm.getRemoteModules()) {
      RemoteServerModule remoteServerModule = new RemoteServerModule(remoteModule.getId(), remoteModule.getRemoteId(), newJvm);
      newJvm.addModule(remoteServerModule);
      brokerNodeMapping.registerRemoteServerModule(remoteServerModule);
    }

    log.info("Adding jvm {} to zone {}", newJvm.getId(), zone.getId());
    zone.addJvm(newJvm);
  }

  /**
   * JVMs are removed from the zone first, then the zone is removed from the broker.
   */
  private void removeZone(Broker broker, IdeAgent ideAgent, Zone zone) {
    log.info("Removing zone {}", zone.getId());
    for (Jvm jvm : zone.getJvms()) {
      removeJvm(broker, zone, jvm);
    }
    broker.removeZone(zone);

    log.info("Zone {} removed", zone.getId());
  }

  private void removeJvm(Broker broker, Zone zone, Jvm jvm) {
    log.info("Removing jvm {} from zone {}", jvm.getId(), zone.getId());
    zone.removeJvm(jvm.getId());
  }

  /**
   * The map entry is removed at once, so the URL can be reused right away; closing the agent runs
   * as a background task that cannot be cancelled.
   */
  public void deleteBroker(final Broker broker) {
    brokers.remove(broker.getUrlString());
    triggerAsyncBrokerDelete(broker);
  }

  private void triggerAsyncBrokerDelete(Broker broker) {
    ProgressManager.getInstance().run(new Task.Backgroundable(null, "Deleting broker", false) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        try {
          broker.getIdeAgent().close();
        } catch (Exception e) {
          log.error(e);
        }
      }
    });
  }

  /**
   * Only logs when the agent is already registered; it starts no connection or reload.
   */
  public void refreshBroker(Broker broker) {
    IdeAgent ideAgent = broker.getIdeAgent();
    if (ideAgent != null) {
      if (ideAgent.isAgentRegistered()) {
        log.debug("Already connected");
      }
    }
  }

  /**
   * Does nothing when there is no agent. If a connect was already requested, it retries; otherwise
   * it starts a fresh connect(true). An agent that is already registered is left as it is.
   */
  public void connectToBroker(Broker broker) {
    IdeAgent ideAgent = broker.getIdeAgent();
    if (ideAgent != null) {
      if (!ideAgent.isAgentRegistered()) {
        consoleLog.info("Trying to connect");
        if (ideAgent.isConnectRequested()) {
          ideAgent.retryConnect();
        } else {
          ideAgent.connect(true);

          log.info("Broker is disconnected. Connect to broker before refreshing.");
        }
      } else {
        log.info("Already connected");
      }

    }
  }

  /**
   * Disconnect errors are logged and not rethrown.
   */
  public void disconnectFromBroker(Broker broker) {
    IdeAgent ideAgent = broker.getIdeAgent();
    if (ideAgent != null) {
      consoleLog.info("Disconnecting from broker");
      try {
        ideAgent.disconnect();
      } catch (Exception e) {
        log.error("Failed to disconnect from broker", e);
        consoleLog.error("Failed to disconnect from broker. {}", e.getMessage(), e);
      }
    } else {
      log.info("Not connected");
    }
  }

  /**
   * Reuses the existing TCP proxy for the JVM if there is one. Otherwise it creates the proxy,
   * registers the node as its listener, starts it, sends CONNECTED and arranges for DISCONNECTED
   * to be sent when the channel closes. In both cases the node gets the local address.
   */
  public void startDebuggerProxy(JvmNode jvmNode, ZoneNode zoneNode, BrokerNode brokerNode) {
    Broker broker = brokerNode.getBroker();
    Zone zone = zoneNode.getZone();
    Jvm jvm = jvmNode.getJvm();
    zone.getBroker().getUrl();

    IdeAgent ideAgent = broker.getIdeAgent();

    if (ideAgent == null) {
      log.error("No broker client for broker {}", broker);
      return;
    }

    // Throws IllegalArgumentException if the JVM id is not a UUID string.
    UUID jvmId = UUID.fromString(jvm.getId());
    TcpProxy tcpProxy = ideAgent.getTcpProxy(jvmId);
    if (tcpProxy == null) {
      tcpProxy = ideAgent.createTcpProxy(jvmId, jvmNode.getJvm().getDebuggerUriPath());
      ideAgent.getListenerManager().registerTcpProxyEventListener(tcpProxy, jvmNode);
      Channel channel  = tcpProxy.start();

      final TcpProxy finalTcpProxy = tcpProxy;
      // DISCONNECTED is sent only if the close future completes successfully.
      channel.closeFuture().addListener(future -> {
        if(future.isSuccess()) {
          ideAgent.getListenerManager().notifyTcpProxyListeners(TcpProxyListener.EventType.DISCONNECTED, finalTcpProxy);
        }
      });
      ideAgent.getListenerManager().notifyTcpProxyListeners(TcpProxyListener.EventType.CONNECTED, tcpProxy);
    }

    // For example, a proxy on port 5005 gives "localhost:5005".
    jvmNode.getJvm().setDebuggerConnectionDetails("localhost:" + tcpProxy.getPort());
    jvmNode.updateContent();
  }

  /**
   * Every transaction is first marked SYNC_SUCCESS, then the failed ones are marked SYNC_FAILED. A
   * transaction in both lists therefore ends up failed; reversing the order would hide failures.
   */
  public void onRemotingSyncFinished(List<Transaction> allTransactions, List<Transaction> failedTransactions, long syncTimeMillis) {
    log.info("onRemotingSyncFinished from thread {}", Thread.currentThread().getName());

    // Success is reported to stats only when no transaction failed.
    BrokerStatsPropertiesProvider.getInstance().onSyncEnd(failedTransactions.isEmpty(), syncTimeMillis);

    updateRemoteServerModuleSyncState(allTransactions, RemoteServerModule.ModuleSyncState.SYNC_SUCCESS);
    updateRemoteServerModuleSyncState(failedTransactions, RemoteServerModule.ModuleSyncState.SYNC_FAILED);
    triggerUiRefresh();
  }

  /**
   * For each transaction and each server it synced to, finds the module under the server's broker
   * JVM id plus the project's remote id. Servers with no registered module are skipped, and
   * transactions whose module is not an IntellijIdeModule are logged and skipped.
   */
  private void updateRemoteServerModuleSyncState(List<Transaction> transactions, RemoteServerModule.ModuleSyncState newState) {
    for (Transaction transaction : transactions) {
      log.info("finished transaction remoteID={}", transaction.getProject().getConf().getRemoteId());
      List<RemoteServerConfiguration> servers = transaction.getProject().getContext().getSyncOperationSettings().getServers();
      if (!(transaction.getProject().getIdeModule() instanceof IntellijIdeModule)) {
        log.error("ideModule is not of type IntellijIdeModule", new Throwable("updateRemoteServerModuleSyncState stack"));
        continue;
      }
      IntellijIdeModule ideModule = (IntellijIdeModule) transaction.getProject().getIdeModule();

      Project project = ideModule.getIntellijModule().getProject();
      log.debug("was syncing to remote servers: {}", servers);
      for (RemoteServerConfiguration server : servers) {
        RemoteServerModule module = brokerNodeMapping.getRemoteServerModuleByRemoteID(server.getBrokerJvmId() + transaction.getProject().getConf().getRemoteId());
        if (module != null) {
          module.setModuleSyncState(project, newState);
        }
      }
    }
  }

  /**
   * Publishes a reset event for the broker service view on each open project's message bus;
   * syncPublisher delivers it on the calling thread.
   */
  public void triggerUiRefresh() {
    List<Project> projects = Arrays.asList(ProjectManager.getInstance().getOpenProjects());
    projects.forEach(
        project -> {
          project.getMessageBus().syncPublisher(ServiceEventListener.TOPIC).handle(
              ServiceEventListener.ServiceEvent.createResetEvent(BrokerServiceViewContributor.class));
        }
    );
  }
}
