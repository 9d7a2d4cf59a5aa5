package com.talnolio.xrebel.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * An Equinox runtime made of the Eclipse bundles on the test class path (Maven Central), the launcher bundles
 * (003, 004), the stand-in bundle of stubs/eclipse, this plug-in (013) and a test bundle holding the drivers of
 * package {@code com.talnolio.xrebel.plugin.it} with the server types of {@code testbundle/plugin.xml}.
 * Tests talk to it through {@link #call}, passing and getting JDK types only.
 */
public class EclipseRuntime implements AutoCloseable {

  private static final String TEST_BUNDLE = "com.talnolio.xrebel.plugin.tests";

  private final Framework framework;
  private final Bundle testBundle;
  private final String userHome;

  /** Plain jars the Eclipse UI bundles need as bundles: jar name, symbolic name, package version. */
  private static final String[][] WRAPPED = {
      {"batik-css", "org.apache.batik.css", "1.19.0"},
      {"batik-util", "org.apache.batik.util", "1.19.0"},
      {"batik-i18n", "org.apache.batik.i18n", "1.19.0"},
      {"batik-constants", "org.apache.batik.constants", "1.19.0"},
      {"batik-shared-resources", "org.apache.batik.shared.resources", "1.19.0"},
      {"xmlgraphics-commons", "org.apache.xmlgraphics", "2.11.0"},
      {"xml-apis-ext", "org.w3c.css.sac", "1.3.0"}};

  /**
   * Both fields are set only inside the synchronized get(), and they stay null until it runs.
   */
  private static EclipseRuntime shared;
  private static File sharedWork;

  /**
   * The one runtime of this test JVM (SWT loads its native library once per JVM, so there is one framework); it
   * stops when the JVM exits.
   */
  public static synchronized EclipseRuntime get() throws Exception {
    // The runtime is built on the first call only. The shutdown hook stops it and deletes its
    // folder unless the system property eclipseRuntime.keep is true.
    if (shared == null) {
      sharedWork = Files.createTempDirectory("eclipse-runtime").toFile();
      shared = start(sharedWork);
      Runtime.getRuntime().addShutdownHook(new Thread(() -> {
        try {
          shared.close();
          if (!Boolean.getBoolean("eclipseRuntime.keep")) {
            deleteTree(sharedWork.toPath());
          }
        } catch (Exception e) {
          // the JVM exits anyway
        }
      }));
    }
    return shared;
  }

  /** The folder of the runtime of {@link #get()}: configuration, workspace, user home. */
  public static File work() {
    // This is null until get() has run.
    return sharedWork;
  }

  private EclipseRuntime(Framework framework, Bundle testBundle, String userHome) {
    this.framework = framework;
    this.testBundle = testBundle;
    this.userHome = userHome;
  }

  /**
   * @param work an empty folder: the runtime's configuration, workspace, user home and bundles go there
   */
  public static EclipseRuntime start(File work) throws Exception {
    Path dir = work.toPath();
    List<Path> classPath = new ArrayList<Path>();
    Map<String, Path> bundles = new LinkedHashMap<String, Path>();
    // Class path order decides: the first entry with a given symbolic name wins, and later ones
    // are dropped. org.eclipse.osgi is the framework itself and is not installed as a bundle.
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
      Path path = Paths.get(entry);
      classPath.add(path);
      String name = symbolicName(path);
      for (String[] wrap : WRAPPED) {
        // Only jars without a Bundle-SymbolicName are wrapped. Once a jar matches, name is set, so
        // no further row wraps it again.
        if (name == null && path.getFileName().toString().matches(wrap[0] + "-[0-9.]+\\.jar")) {
          name = wrap[1];
          path = wrap(path, wrap[1], wrap[2], dir.resolve("bundles/" + wrap[1]));
        }
      }
      if (name != null && !name.equals("org.eclipse.osgi") && !bundles.containsKey(name)) {
        bundles.put(name, path);
      }
    }

    // the launcher bundle carries its libraries in lib/ once packaged; before that they come from the class path
    Map<String, Path> launcherLibs = new HashMap<String, Path>();
    for (Path path : classPath) {
      for (String lib : new String[] {"016_zeroturnaround", "logback-classic", "logback-core", "slf4j-api", "commons-io"}) {
        String name = path.getFileName().toString();
        // This matches a snapshot jar, a versioned jar, or a module's build folder under target,
        // which is packed into a jar later. A later match overwrites an earlier one under the same
        // lib/ key.
        if (name.equals(lib + "-1.0-SNAPSHOT.jar") || name.matches(lib + "-[0-9.]+\\.jar")
            || (path.toString().contains(lib + File.separator + "target") && Files.isDirectory(path))) {
          launcherLibs.put("lib/" + lib + ".jar", path);
        }
      }
    }
    // This needs the launcher bundle to have been found on the class path. Putting to an existing
    // key keeps its place in the LinkedHashMap, so the install order does not change.
    bundles.put("com.talnolio.launcher", bundleCopy(bundles.get("com.talnolio.launcher"), launcherLibs, dir.resolve("bundles/launcher")));
    // the build puts the agent jar at lib/xrebel.jar; any jar there will do for these tests
    Path agentJar = dir.resolve("xrebel.jar");
    // The result is a jar that holds nothing but a manifest.
    writeJar(agentJar, new HashMap<String, byte[]>());
    Map<String, Path> pluginLibs = new HashMap<String, Path>();
    pluginLibs.put("lib/xrebel.jar", agentJar);
    bundles.put("com.talnolio.xrebel.plugin", bundleCopy(bundles.get("com.talnolio.xrebel.plugin"), pluginLibs, dir.resolve("bundles/plugin")));
    // The test bundle is added last, so it is installed after every bundle it may need.
    bundles.put(TEST_BUNDLE, testBundle(dir.resolve("bundles/tests")));

    String userHome = System.getProperty("user.home");
    // user.home is redirected before the framework starts, so user-level files go into the work
    // folder. It is restored in close, or below when the start fails.
    System.setProperty("user.home", dir.resolve("home").toString());

    Map<String, String> config = new HashMap<String, String>();
    config.put("org.osgi.framework.storage", dir.resolve("configuration").toString());
    // onFirstInit clears whatever an earlier run left in the storage folder.
    config.put("org.osgi.framework.storage.clean", "onFirstInit");
    config.put("osgi.instance.area", dir.resolve("workspace").toUri().toString());
    config.put("osgi.user.area", dir.resolve("user").toUri().toString());
    config.put("osgi.install.area", dir.resolve("install").toUri().toString());
    // This lets bundles fall back to the boot class loader for classes no bundle provides.
    config.put("osgi.compatibility.bootdelegation", "true");
    config.put("eclipse.consoleLog", "true");
    // No Eclipse application is launched. Tests drive the runtime through call.
    config.put("eclipse.ignoreApp", "true");
    config.put("eclipse.application.registerDescriptors", "true");
    // The first FrameworkFactory found on the class path is used.
    Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
    framework.start();
    BundleContext context = framework.getBundleContext();
    List<Bundle> installed = new ArrayList<Bundle>();
    for (Path path : bundles.values()) {
      // A reference: URL installs the bundle from where it lies, without copying it into storage.
      installed.add(context.installBundle("reference:" + path.toUri()));
    }
    Bundle testBundle = null;
    // Every bundle is installed before any is started, so resolution can see all of them.
    // Fragments are never started.
    for (Bundle bundle : installed) {
      if (TEST_BUNDLE.equals(bundle.getSymbolicName())) {
        testBundle = bundle;
      }
      if (bundle.getHeaders().get("Fragment-Host") == null) {
        try {
          // START_ACTIVATION_POLICY leaves lazily activated bundles in STARTING until one of their
          // classes is loaded.
          bundle.start(Bundle.START_ACTIVATION_POLICY);
        } catch (Exception e) {
          // a bundle whose requirements are not all on the class path stays installed
        }
      }
    }
    // STARTING counts as a success because of lazy activation.
    if (testBundle.getState() != Bundle.ACTIVE && testBundle.getState() != Bundle.STARTING) {
      framework.stop();
      // close will never be called on this failure path, so user.home is restored here.
      System.setProperty("user.home", userHome);
      throw new IllegalStateException("Test bundle did not resolve: " + unresolved(installed));
    }
    return new EclipseRuntime(framework, testBundle, userHome);
  }

  /**
   * Calls a static method of a driver class in the test bundle.
   */
  public Object call(String driverClass, String method, Object... args) throws Exception {
    // The parameter types are taken from the arguments' runtime classes, so a driver method must
    // declare exactly those classes, e.g. Integer rather than int. A null argument throws here.
    Class<?> driver = testBundle.loadClass("com.talnolio.xrebel.plugin.it." + driverClass);
    Class<?>[] types = new Class<?>[args.length];
    for (int i = 0; i < args.length; i++) {
      types[i] = args[i].getClass();
    }
    try {
      return driver.getMethod(method, types).invoke(null, args);
    } catch (InvocationTargetException e) {
      // The cause is unwrapped so that tests see the driver's own exception. An Error stays
      // wrapped.
      if (e.getCause() instanceof Exception) {
        throw (Exception) e.getCause();
      }
      throw e;
    }
  }

  @Override
  public void close() throws Exception {
    try {
      framework.stop();
      // This waits at most 30 seconds. user.home is restored even if stopping throws.
      framework.waitForStop(30000);
    } finally {
      System.setProperty("user.home", userHome);
    }
  }

  /**
   * Starting a bundle that is still INSTALLED makes the framework put the resolution failure into
   * the exception message, which is then listed.
   */
  private static String unresolved(List<Bundle> bundles) {
    StringBuilder sb = new StringBuilder();
    for (Bundle bundle : bundles) {
      if (bundle.getState() == Bundle.INSTALLED) {
        sb.append(bundle.getSymbolicName());
        try {
          bundle.start();
        } catch (Exception e) {
          sb.append(" (").append(e.getMessage()).append(')');
        }
        sb.append('\n');
      }
    }
    return sb.toString();
  }

  private static String symbolicName(Path path) throws IOException {
    Manifest manifest = null;
    if (Files.isDirectory(path)) {
      Path mf = path.resolve("META-INF/MANIFEST.MF");
      if (Files.isRegularFile(mf)) {
        try (InputStream in = Files.newInputStream(mf)) {
          manifest = new Manifest(in);
        }
      }
    } else if (path.toString().endsWith(".jar") && Files.isRegularFile(path)) {
      try (JarFile jar = new JarFile(path.toFile())) {
        manifest = jar.getManifest();
      }
    }
    String name = manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName");
    // Directives are dropped, e.g. "org.example;singleton:=true" becomes "org.example". The result
    // is null when there is no manifest or no such header.
    return name == null ? null : name.split(";")[0].trim();
  }

  /**
   * A folder bundle made of a bundle (folder or jar) and the jars it needs in it that are not yet there.
   */
  private static Path bundleCopy(Path source, Map<String, Path> libs, Path target) throws IOException {
    Files.createDirectories(target);
    if (Files.isDirectory(source)) {
      try (Stream<Path> files = Files.walk(source)) {
        for (Path file : (Iterable<Path>) files::iterator) {
          Path to = target.resolve(source.relativize(file).toString());
          if (Files.isDirectory(file)) {
            Files.createDirectories(to);
          } else {
            Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
          }
        }
      }
    } else {
      try (ZipInputStream in = new ZipInputStream(Files.newInputStream(source))) {
        for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
          Path to = target.resolve(entry.getName());
          if (entry.isDirectory()) {
            Files.createDirectories(to);
          } else {
            // The parent folder is created because a zip may omit entries for its directories.
            Files.createDirectories(to.getParent());
            Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
          }
        }
      }
    }
    for (Map.Entry<String, Path> lib : libs.entrySet()) {
      Path to = target.resolve(lib.getKey());
      if (!Files.exists(to)) {
        Files.createDirectories(to.getParent());
        if (Files.isDirectory(lib.getValue())) {
          Map<String, byte[]> entries = new HashMap<String, byte[]>();
          try (Stream<Path> files = Files.walk(lib.getValue())) {
            for (Path file : (Iterable<Path>) files::iterator) {
              if (Files.isRegularFile(file)) {
                // Entry names use '/' whatever the platform separator is.
                entries.put(lib.getValue().relativize(file).toString().replace(File.separatorChar, '/'), Files.readAllBytes(file));
              }
            }
          }
          writeJar(to, entries);
        } else {
          Files.copy(lib.getValue(), to);
        }
      }
    }
    return target;
  }

  /**
   * A folder bundle holding a plain jar: it exports all the jar's packages and imports what it needs on demand.
   */
  private static Path wrap(Path jar, String symbolicName, String version, Path target) throws IOException {
    java.util.Set<String> packages = new java.util.TreeSet<String>();
    try (JarFile jarFile = new JarFile(jar.toFile())) {
      for (JarEntry entry : java.util.Collections.list(jarFile.entries())) {
        String name = entry.getName();
        if (name.endsWith(".class") && name.contains("/") && !name.startsWith("META-INF")) {
          packages.add(name.substring(0, name.lastIndexOf('/')).replace('/', '.') + ";version=\"" + version + "\"");
        }
      }
    }
    Files.createDirectories(target.resolve("META-INF"));
    Files.copy(jar, target.resolve("lib.jar"), StandardCopyOption.REPLACE_EXISTING);
    Manifest manifest = new Manifest();
    Attributes attributes = manifest.getMainAttributes();
    attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
    attributes.putValue("Bundle-ManifestVersion", "2");
    attributes.putValue("Bundle-SymbolicName", symbolicName);
    attributes.putValue("Bundle-Version", version);
    attributes.putValue("Bundle-ClassPath", "lib.jar");
    // The Export-Package header is left out when the jar has no packages.
    if (!packages.isEmpty()) {
      attributes.putValue("Export-Package", String.join(",", packages));
    }
    // This lets the wrapped classes load any package some other bundle exports.
    attributes.putValue("DynamicImport-Package", "*");
    try (OutputStream out = Files.newOutputStream(target.resolve("META-INF/MANIFEST.MF"))) {
      manifest.write(out);
    }
    return target;
  }

  private static void writeJar(Path jar, Map<String, byte[]> entries) throws IOException {
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    try (OutputStream out = Files.newOutputStream(jar); JarOutputStream jarOut = new JarOutputStream(out, manifest)) {
      for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
        // The manifest is skipped because JarOutputStream has already written one. A second entry
        // with the same name would fail.
        if (entry.getKey().equals("META-INF/MANIFEST.MF")) {
          continue;
        }
        jarOut.putNextEntry(new JarEntry(entry.getKey()));
        jarOut.write(entry.getValue());
        jarOut.closeEntry();
      }
    }
  }

  /**
   * The drivers (this package's it/ classes, the test Geronimo delegate) with the test bundle's manifest and plugin.xml.
   */
  private static Path testBundle(Path target) throws IOException, URISyntaxException {
    // This is the folder of the compiled test classes. Files.list needs both packages to exist
    // there as folders.
    Path testClasses = Paths.get(EclipseRuntime.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    for (String pkg : new String[] {"com/talnolio/xrebel/plugin/it", "org/apache/geronimo/st/core"}) {
      Path to = target.resolve(pkg);
      Files.createDirectories(to);
      try (Stream<Path> files = Files.list(testClasses.resolve(pkg))) {
        for (Path file : (Iterable<Path>) files::iterator) {
          Files.copy(file, to.resolve(file.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
    Files.copy(testClasses.resolve("testbundle/plugin.xml"), target.resolve("plugin.xml"), StandardCopyOption.REPLACE_EXISTING);
    Files.createDirectories(target.resolve("META-INF"));
    Files.copy(testClasses.resolve("testbundle/MANIFEST.MF"), target.resolve("META-INF/MANIFEST.MF"), StandardCopyOption.REPLACE_EXISTING);
    return target;
  }

  static void deleteTree(Path root) throws IOException {
    if (!Files.exists(root)) {
      return;
    }
    try (Stream<Path> files = Files.walk(root)) {
      // Reverse order deletes children before their parents. Files that cannot be deleted are left
      // without an error.
      files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }
  }
}
