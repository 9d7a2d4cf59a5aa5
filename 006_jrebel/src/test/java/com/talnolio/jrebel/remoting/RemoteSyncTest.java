package com.talnolio.jrebel.remoting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.RemoteIdeStorageHelper;
import com.talnolio.jrebel.remoting.configuration.builders.ConfigurationBuilder;
import com.talnolio.jrebel.remoting.configuration.builders.source.RebelRemoteXmlSource;
import com.talnolio.jrebel.remoting.configuration.builders.source.RebelXmlSource;
import com.talnolio.jrebel.remoting.fsobserver.manager.FileEventProcessor;
import com.talnolio.jrebel.remoting.fsobserver.manager.FileEventProcessorManager;
import com.talnolio.jrebel.remoting.io.FileSystemBasedNavigator;
import com.talnolio.jrebel.remoting.util.RebelRemoteEditor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.spi.Product;

import stubs.backend.Backend;
import stubs.backend.RemotingSyncHandler;

/**
 * A module tree with rebel.xml and rebel-remote.xml is synchronized the way the IDE's sync
 * actions do it (FileEventProcessorManager.syncChanges -> RemoteServers -> Transaction) to the
 * backend stand-in on 127.0.0.1.
 */
public class RemoteSyncTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static HttpServer backend;

  @BeforeClass
  public static void setUp() throws IOException {
    // Points both paths at temporary folders before the adapter and backend start.
    System.setProperty("rebel.metadata.path", tmp.newFolder("metadata").getPath());
    System.setProperty("rebel.user.home.dir", tmp.newFolder("home").getPath());
    TestAdapter.install();
    // Port 0 takes any free port; the tests read the real one from getAddress().
    backend = Backend.start(0);
  }

  @AfterClass
  public static void tearDown() {
    backend.stop(0);
  }

  @Test
  public void syncUploadsChangedFilesInBatchesAndRecordsTheRound() throws Exception {
    File moduleDir = tmp.newFolder("shop");
    // A fixed seed gives the same content on every run.
    Random random = new Random(11);
    // Two 2.5 MB files cannot share a 4 MiB batch, so the upload splits into two batches.
    byte[] big1 = new byte[2_500_000];
    byte[] big2 = new byte[2_500_000];
    random.nextBytes(big1);
    random.nextBytes(big2);
    write(new File(moduleDir, "target/classes/shop/Cart.class"), "cart v1".getBytes(StandardCharsets.UTF_8));
    write(new File(moduleDir, "target/classes/shop/catalog.bin"), big1);
    write(new File(moduleDir, "target/classes/shop/Notes.txt"), "left out".getBytes(StandardCharsets.UTF_8));
    write(new File(moduleDir, "src/main/webapp/index.html"), "<html/>".getBytes(StandardCharsets.UTF_8));
    write(new File(moduleDir, "src/main/webapp/images.bin"), big2);

    TestModule module = newModule(moduleDir, "shop", "shop-remote");
    RemoteServerConfiguration server = server(1, "http://127.0.0.1:" + backend.getAddress().getPort());
    module.context.getConfigurations().replaceInstanceServers(Collections.singletonList(server));
    module.context.getConfigurations().setServerSelection(module.ideModule, RemoteServerConfigurations.ServerSelection.INSTANCE);

    Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
    // Preferences outlive each test, so counts are checked relative to their value here.
    int countBefore = prefs.getInt("ide.remote.sync-count-total", 0);

    SyncOperation op = module.sync();
    assertTrue(op.findFailedTransactions().isEmpty());
    List<RemotingSyncHandler.Batch> batches = batchesOf("shop-remote");
    // The limit is 4 MiB, which is 4,194,304 bytes.
    assertEquals(2, batches.size());
    for (RemotingSyncHandler.Batch batch : batches) {
      assertTrue(batch.size <= 4 * 1024 * 1024);
      assertEquals("false", batch.licensed);
    }
    Map<String, byte[]> files = RemotingSyncHandler.FILES.get("shop-remote");
    assertEquals(4, files.size());
    // Classpath files land under classpath/ and web files under web/, each keyed by its path below
    // that root.
    assertTrue(Arrays.equals(big2, files.get("web/images.bin")));
    assertEquals("cart v1", new String(files.get("classpath/shop/Cart.class"), StandardCharsets.UTF_8));
    assertEquals(countBefore + 1, prefs.getInt("ide.remote.sync-count-total", 0));
    assertTrue(prefs.getLong("ide.remote.last-sync-time", 0) > 0);
    // The id is "deployment" plus a numeric suffix, for example deployment-42.
    assertEquals("deployment", module.deploymentIds.get(server.getUrl()).replaceAll("-\\d+$", ""));

    // Only the file changed since is sent the next time.
    write(new File(moduleDir, "target/classes/shop/Cart.class"), "cart v2".getBytes(StandardCharsets.UTF_8));
    // The hash cache shared by the module copies lets the unchanged files be skipped.
    op = module.sync();
    assertTrue(op.findFailedTransactions().isEmpty());
    batches = batchesOf("shop-remote");
    // Batches accumulate across syncs, so the third one is this sync's only batch.
    assertEquals(3, batches.size());
    assertEquals(Collections.singletonList("fileModified/classpath/shop/Cart.class"), batches.get(2).entries);
    assertEquals(countBefore + 2, prefs.getInt("ide.remote.sync-count-total", 0));
  }

  @Test
  public void fileDeletedSinceTheLastSyncIsRemovedOnTheServerOnlyWhenTheModuleAsksForIt() throws Exception {
    File moduleDir = tmp.newFolder("wiki");
    File page = new File(moduleDir, "target/classes/wiki/Page.class");
    File index = new File(moduleDir, "src/main/webapp/index.html");
    write(page, "page".getBytes(StandardCharsets.UTF_8));
    write(index, "<html/>".getBytes(StandardCharsets.UTF_8));
    TestModule module = newModule(moduleDir, "wiki", "wiki-remote");
    module.context.getConfigurations().replaceInstanceServers(Collections.singletonList(server(1, "http://127.0.0.1:" + backend.getAddress().getPort())));
    module.context.getConfigurations().setServerSelection(module.ideModule, RemoteServerConfigurations.ServerSelection.INSTANCE);
    assertTrue(module.sync().findFailedTransactions().isEmpty());
    Map<String, byte[]> files = RemotingSyncHandler.FILES.get("wiki-remote");
    // files is read again after later syncs, so those checks see removals made on the server.
    assertEquals(new java.util.HashSet<>(Arrays.asList("classpath/wiki/Page.class", "web/index.html")), files.keySet());

    // Option on: the synced file deleted since is removed at its remote path; one never synced sends nothing.
    module.setDeleteFilesOnSync(true);
    File draft = new File(moduleDir, "target/classes/wiki/Draft.class");
    write(draft, "draft".getBytes(StandardCharsets.UTF_8));
    // Draft is created and deleted between syncs, so the server never had it and no entry is sent
    // for it.
    assertTrue(page.delete() && draft.delete());
    assertTrue(module.sync().findFailedTransactions().isEmpty());
    List<RemotingSyncHandler.Batch> batches = batchesOf("wiki-remote");
    assertEquals(2, batches.size());
    assertEquals(Collections.singletonList("fileDeleted/classpath/wiki/Page.class"), batches.get(1).entries);
    // Page.class was removed on the server.
    assertEquals(Collections.singleton("web/index.html"), files.keySet());

    // Option off: the server keeps it.
    module.setDeleteFilesOnSync(false);
    assertTrue(index.delete());
    assertTrue(module.sync().findFailedTransactions().isEmpty());
    // There is no new batch: with deletion off, nothing is sent for index.html.
    assertEquals(2, batchesOf("wiki-remote").size());
    assertEquals(Collections.singleton("web/index.html"), files.keySet());
  }

  @Test
  public void unreachableServerFailsTheTransactionAndSkipsTheNextOnTheSameHost() throws Exception {
    File moduleDir = tmp.newFolder("blog");
    write(new File(moduleDir, "target/classes/blog/Post.class"), "post".getBytes(StandardCharsets.UTF_8));
    int closedPort;
    // Binding port 0 and closing the socket at once leaves a port with nothing listening, so
    // connects are refused.
    try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
      closedPort = socket.getLocalPort();
    }
    TestModule module = newModule(moduleDir, "blog", "blog-remote");
    // Both URLs share host and port, so after the first fails the second is skipped.
    RemoteServerConfiguration first = server(1, "http://127.0.0.1:" + closedPort + "/one");
    RemoteServerConfiguration second = server(2, "http://127.0.0.1:" + closedPort + "/two");
    module.context.getConfigurations().replaceInstanceServers(Arrays.asList(first, second));
    module.context.getConfigurations().setServerSelection(module.ideModule, RemoteServerConfigurations.ServerSelection.INSTANCE);
    int countBefore = PreferencesWrapper.getInstance().getPrefs().getInt("ide.remote.sync-count-total", 0);

    SyncOperation op = module.sync();

    List<Transaction> failed = op.findFailedTransactions();
    assertEquals(2, failed.size());
    Map<URI, RemotingException.ErrorCode> codes = new HashMap<>();
    for (Transaction transaction : failed) {
      codes.put(transaction.getRemoteServer().getUrl(), transaction.getErrorCode());
    }
    assertEquals(RemotingException.ErrorCode.CONNECTION_FAILURE, codes.get(first.getUrl()));
    assertEquals(RemotingException.ErrorCode.ERR_SKIPPING_TRANSACTION, codes.get(second.getUrl()));
    // A single notification covers the failed sync, not one per transaction.
    assertEquals(1, module.context.errors.size());
    assertTrue(module.context.errors.get(0).startsWith(SyncOperation.SYNC_FAIL_TITLE));
    // A failed sync is not counted.
    assertEquals(countBefore, PreferencesWrapper.getInstance().getPrefs().getInt("ide.remote.sync-count-total", 0));
    assertNull(module.deploymentIds.get(first.getUrl()));
  }

  private static List<RemotingSyncHandler.Batch> batchesOf(String moduleId) {
    List<RemotingSyncHandler.Batch> result = new ArrayList<>();
    // BATCHES holds every test's uploads, and the index-based checks rely on their order.
    for (RemotingSyncHandler.Batch batch : RemotingSyncHandler.BATCHES) {
      if (batch.moduleId.equals(moduleId)) {
        result.add(batch);
      }
    }
    return result;
  }

  private static RemoteServerConfiguration server(int id, String url) {
    RemoteServerConfiguration server = new RemoteServerConfiguration();
    server.setId(id);
    server.setUrl(RemoteServerConfiguration.parseUrl(url));
    server.setSyncEnabled(true);
    return server;
  }

  private static TestModule newModule(File moduleDir, String name, String remoteId) throws IOException {
    File rebelXml = new File(moduleDir, "rebel.xml");
    // ${module.dir} is filled from the variables below. The relative webapp dir resolves against
    // moduleDir.
    Files.write(rebelXml.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<application>\n"
        + "  <classpath>\n"
        + "    <dir name=\"${module.dir}/target/classes\">\n"
        + "      <exclude name=\"**/*.txt\"/>\n"
        + "    </dir>\n"
        + "  </classpath>\n"
        + "  <web>\n"
        + "    <link target=\"/\"><dir name=\"src/main/webapp\"/></link>\n"
        + "  </web>\n"
        + "</application>\n").getBytes(StandardCharsets.UTF_8));
    File remoteXml = new File(moduleDir, "rebel-remote.xml");
    // Passing true closes the FileOutputStream, so the file is complete before the builder reads
    // it.
    new RebelRemoteEditor(remoteId).generateXml(new FileOutputStream(remoteXml), true);
    Map<String, String> variables = Collections.singletonMap("module.dir", moduleDir.getPath());
    Configuration conf = new ConfigurationBuilder(new RebelXmlSource(rebelXml), new RebelRemoteXmlSource(remoteXml), moduleDir, variables).build();
    return new TestModule(new TestContext(), new TestIdeModule(name), conf, moduleDir);
  }

  private static void write(File file, byte[] data) throws IOException {
    // Creates the nested package directories first.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), data);
  }

  /** The IDE's side of the sync: one processor per module that runs the sync the way the IDE plug-in does. */
  static class TestModule extends BaseRemoteModule {
    final TestContext context;
    final TestIdeModule ideModule;
    final Configuration conf;
    final File root;
    final Map<URI, Map<String, String>> hashCaches;
    final Map<URI, String> deploymentIds;
    /**
     * Set by other threads during a sync and read in sync(), hence volatile.
     */
    private volatile SyncOperation op;
    private volatile CountDownLatch done;

    TestModule(TestContext context, TestIdeModule ideModule, Configuration conf, File root) {
      // A new module starts with empty state maps.
      this(context, ideModule, conf, root, new ConcurrentHashMap<>(), new ConcurrentHashMap<>());
    }

    /**
     * Takes an existing module's maps, so the copies share its hashes and deployment ids.
     */
    private TestModule(TestContext context, TestIdeModule ideModule, Configuration conf, File root,
                       Map<URI, Map<String, String>> hashCaches, Map<URI, String> deploymentIds) {
      super(context, ideModule);
      this.context = context;
      this.ideModule = ideModule;
      this.conf = conf;
      this.root = root;
      this.hashCaches = hashCaches;
      this.deploymentIds = deploymentIds;
    }

    /** The module's processor is kept between syncs; like the plug-in without a broker, it builds a fresh module each time. */
    private final FileEventProcessorManager<TestModule> manager = new FileEventProcessorManager<TestModule>() {
      @Override
      protected FileEventProcessor createFileEventProcessor(TestModule project) {
        return new FileEventProcessor() {
          // Each sync gets a fresh module that shares this one's state, so caches persist between
          // syncs.
          @Override protected BaseRemoteModule getRemotingProject() { return new TestModule(context, ideModule, conf, root, hashCaches, deploymentIds); }
          @Override protected String getProjectName() { return project.getName(); }
          @Override protected File getProjectRoot() { return root; }
          // The sync runs off the test thread, and executeInUI runs inline because there is no UI
          // thread.
          @Override protected void runAsync(String message, Runnable runnable) { new Thread(runnable).start(); }
          @Override protected void executeInUI(Runnable r) { r.run(); }
          @Override protected boolean isSyncOnBuild() { return false; }
          @Override
          protected void scheduleSync(String eventName, BaseRemoteModule remoteProject, SyncOperationSettings settings) {
            // The completion callback releases sync() whether or not any transactions failed.
            op = context.getServers().scheduleSync(remoteProject, (all, failed, millis) -> done.countDown(), settings);
          }
        };
      }

      @Override
      protected String getName(TestModule project) {
        return project.getName();
      }
    };

    SyncOperation sync() throws InterruptedException {
      // A fresh latch on each call; this sync's callback counts it down.
      done = new CountDownLatch(1);
      manager.syncChanges(context, Collections.singletonList(this));
      // Fails the test instead of hanging when the callback never comes.
      assertTrue("sync did not finish", done.await(30, TimeUnit.SECONDS));
      return op;
    }

    @Override public Configuration getConf() { return conf; }
    @Override public String getName() { return ideModule.getName(); }
    @Override public String getDeploymentId(URI remoteUri) { return deploymentIds.get(remoteUri); }
    @Override public void setDeploymentId(String deploymentId, URI remoteUri) { deploymentIds.put(remoteUri, deploymentId); }
    @Override public FileNavigator getFileProvider(Dir dir) { return new FileSystemBasedNavigator(dir); }
    @Override public Map<String, String> getHashCache(URI remoteUri) { return hashCaches.computeIfAbsent(remoteUri, u -> new ConcurrentHashMap<>()); }
    /**
     * Stored in the module's IDE storage, so the copies built for each sync see changes.
     */
    @Override public boolean getDeleteFilesOnSync() { return RemoteIdeStorageHelper.isDeleteUnindexedFiles(ideModule); }
    @Override public void setDeleteFilesOnSync(boolean deleteFilesOnSync) { RemoteIdeStorageHelper.setDeleteUnindexedFiles(ideModule, deleteFilesOnSync); }
  }

  /** Records the error notifications the sync shows. */
  static class TestContext extends RemotingContext {
    final List<String> errors = new ArrayList<>();

    TestContext() {
      // Only error notifications are recorded; the others still go to the console log.
      notifier = new com.talnolio.jrebel.remoting.util.RemotingNotifier() {
        @Override
        public void createSingleErrorNotification(String title, String message,
                                                  org.zeroturnaround.jrebel.ide.common.notifications.NotificationType type) {
          errors.add(title + ": " + message);
        }
      };
    }
  }

  static class MapStorage extends IdeStorage {
    final Map<String, String> values = new ConcurrentHashMap<>();
    @Override public String getString(String key) { return values.get(key); }
    /**
     * ConcurrentHashMap rejects null values, so a null value removes the key.
     */
    @Override public void setString(String key, String value) { if (value == null) values.remove(key); else values.put(key, value); }
  }

  static class TestIdeModule extends IdeModule {
    final String name;
    final IdeStorage storage = new MapStorage();
    TestIdeModule(String name) { this.name = name; }
    @Override public IdeStorage storage() { return storage; }
    @Override public String getName() { return name; }
    /**
     * Always reports enabled, and setJRebelEnabled is ignored.
     */
    @Override public boolean isJRebelEnabled() { return true; }
    @Override public void setJRebelEnabled(boolean enabled) { }
    @Override public boolean isRemoteServerSupportEnabled() { return true; }
  }

  static class TestIdeInstance extends IdeInstance {
    TestIdeInstance() { super(new MapStorage()); }
    @Override public List<IdeModule> getModules() { return Collections.emptyList(); }
  }

  /** The IDE plug-in's adapter, as far as the sync reads it. */
  static class TestAdapter extends JRebelClientAdapter {
    static void install() {
      new TestIdeInstance();
      instance = new TestAdapter();
    }

    @Override
    public JRebelClientSettings getClientSettings() {
      return new JRebelClientSettings() {
        // Reports the handler's version as the core version.
        @Override public String getCoreVersion() { return RemotingSyncHandler.VERSION; }
        @Override public String getIdePluginVersion() { return "test"; }
        @Override public String getIdePluginBuild() { return "test"; }
        @Override public String getIdeName() { return "test"; }
        @Override public String getIdeProduct() { return "test"; }
        @Override public String getIdePlatformVersion() { return "test"; }
        @Override public String getIdeVersion() { return "test"; }
        @Override public Product getProduct() { return Product.INTELLIJ; }
        @Override public AgentSelection getAgentSelection() { return AgentSelection.GRIFFIN; }
        @Override public String getExternalAgentPath() { return null; }
        @Override public SyncOnBuildState isRemoteSyncOnBuild() { return SyncOnBuildState.DISABLED; }
        @Override protected void switchJRebelClientToGriffinImpl() { }
      };
    }
  }
}
