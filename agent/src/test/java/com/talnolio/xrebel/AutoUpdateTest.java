package com.talnolio.xrebel;

import com.sun.net.httpserver.HttpServer;
import com.talnolio.xrebel.conf.RebelConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import stubs.backend.Backend;
import stubs.backend.UpdateSiteHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.jar.JarOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The update check asks the backend's hosted configuration for the newest version, the
 * newer jar is downloaded, and the -updater command installs it over the agent jar. The backend
 * is started the way its command line starts it, with the version and the jar to offer.
 */
public class AutoUpdateTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private HttpServer backend;
  private UpdateSettings settings;
  private String threadName;

  @Before
  public void setUp() {
    // the synchronous hosted-config fetch marks the calling thread as the agent's own ("xrebel-" prefix)
    threadName = Thread.currentThread().getName();
  }

  /**
   * Starts the backend offering a jar as the given version, points the update settings of an agent 4.0.0 at it and
   * returns the jar's bytes.
   */
  private byte[] offering(String version) throws Exception {
    File jar = tmp.newFile("offered.jar");
    // An empty but valid jar; only its bytes are compared after download and install.
    new JarOutputStream(new FileOutputStream(jar)).close();
    // Port 0: the backend picks a free port, read back below.
    backend = Backend.start("0", version, jar.getPath());
    String base = "http://127.0.0.1:" + backend.getAddress().getPort() + UpdateSiteHandler.PATH;
    Properties props = new Properties();
    props.setProperty("xrebel.hosted_config.url", base + "/config.json");
    props.setProperty("xrebel.autoupdate.url", base + "/download/");
    // Only the two update URLs are set; every other property is absent.
    RebelConfiguration conf = new RebelConfiguration(props::getProperty, tmp.newFolder("metadata"));
    XRebelRuntimeInfo runtime = new XRebelRuntimeInfo() {
      {
        // The running agent claims 4.0.0, so an offered 4.1.0 is newer and 4.0.0 is not.
        overriddenVersion = "4.0.0";
      }
    };
    settings = new UpdateSettings(conf, runtime, new UpdateChecker(new BackendUrlProvider(conf)), SettingsManager.create(conf));
    return Files.readAllBytes(jar.toPath());
  }

  @After
  public void tearDown() {
    // The offered release is kept on the class, so it is cleared to keep it out of the next test.
    UpdateSiteHandler.setRelease(null, null, null);
    backend.stop(0);
    // Restores the name the synchronous hosted-config fetch changed.
    Thread.currentThread().setName(threadName);
  }

  @Test
  public void newerVersionIsFoundDownloadedAndInstalled() throws Exception {
    byte[] newJar = offering("4.1.0");

    assertTrue(settings.isUpdateAvailable());
    assertEquals("4.1.0", settings.getLatestVersion().toString());

    TempFileManager tempFiles = new TempFileManager(new PidFileManager(settings), settings);
    // Called before downloading, which writes through these temp files.
    tempFiles.ensureTempDirWritable();
    File downloaded = new UpdateDownloader(settings, tempFiles).prepareUpdateJar();
    assertArrayEquals(newJar, Files.readAllBytes(downloaded.toPath()));

    File agentJar = tmp.newFile("xrebel.jar");
    Files.write(agentJar.toPath(), "the running agent jar".getBytes(StandardCharsets.UTF_8));
    // The downloaded jar, the jar to replace, an updater jar and pid file, and a parent PID that
    // has already exited so the updater need not wait.
    String[] args = {"-updater", downloaded.getPath(), agentJar.getPath(), tmp.newFile("updater.jar").getPath(),
        new File(tmp.getRoot(), "handover.pid").getPath(), String.valueOf(deadPid()), "true"};
    assertTrue(new UpdaterCommandHandler(new UpdateInstaller(new PidFileManager(settings))).handle(args));

    assertArrayEquals(newJar, Files.readAllBytes(agentJar.toPath()));
  }

  @Test
  public void sameVersionIsNoUpdate() throws Exception {
    offering("4.0.0");
    assertFalse(settings.isUpdateAvailable());
  }

  /** The PID of a process that has already exited (the updater waits for its parent to exit). */
  private static int deadPid() throws Exception {
    // $$ is the shell's own PID; once waitFor returns, that process is gone. Needs sh on the path.
    Process p = new ProcessBuilder("sh", "-c", "echo $$").start();
    try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
      String pid = r.readLine();
      p.waitFor();
      // trim drops any stray whitespace around the number.
      return Integer.parseInt(pid.trim());
    }
  }
}
