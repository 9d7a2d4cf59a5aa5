/*
 * Holds the agent JAR location together with the collaborators that download, install, verify and
 * notify about agent updates, and runs them in a fixed order. install first checks that the JAR
 * can be written and asks the download and install steps to check their own preconditions, then
 * runs the installer before the download. locateAgent stores whatever the verifier returns, and
 * hasAgentFile and attach read that value later.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;

@Singleton
public class AgentInstaller {

  private final File agentJar;
  private final UpdateDownloadTask downloadTask;
  private final UpdateInstaller installer;
  private final UpdateVerifier verifier;
  private final UpdateNotifier notifier;

  /**
   * Null until locateAgent stores a result, and null again if the verifier returns null; volatile
   * so a value set on one thread is seen by hasAgentFile and attach on another.
   */
  private volatile File agentFile;

  @Inject
  public AgentInstaller(AutoUpdateService autoUpdateService, UpdateDownloadTask downloadTask, UpdateInstaller installer, UpdateVerifier verifier,
                 UpdateNotifier notifier) {
    this.agentJar = autoUpdateService.getAgentJarFile();
    this.downloadTask = downloadTask;
    this.installer = installer;
    this.verifier = verifier;
    this.notifier = notifier;

  }

  private void checkAgentWritable() {
    // check if the agent path is writable
    if (!agentJar.canWrite()) {
      throw new JarNotWritableException("Agent JAR must be writable: " + agentJar);
    }

    downloadTask.verifyPreconditions();
    installer.verifyPreconditions();
  }

  /**
   * The checks run first, so an unwritable JAR throws JarNotWritableException before the installer
   * or the download task does anything; the installer executes before the download task.
   */
  public void install() throws IOException, InterruptedException {
    checkAgentWritable();
    installer.execute();
    downloadTask.execute();
  }

  public void locateAgent() throws Exception {
    agentFile = verifier.verify();
  }

  public boolean hasAgentFile() {
    return agentFile != null;
  }

  /**
   * Passes agentFile as it stands, which is null when locateAgent has not run or found nothing;
   * hasAgentFile lets callers check first.
   */
  public void attach() throws IOException, InterruptedException {
    notifier.attach(agentFile);
  }

  public void start() throws IOException, InterruptedException {
    notifier.start();
  }

  public void stop() {
    notifier.stop();
  }
}
