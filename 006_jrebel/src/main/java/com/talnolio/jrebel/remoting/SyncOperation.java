/*
 * Tracks one sync run across remote servers and reports its outcome once all work is released.
 * Callers raise and lower a work counter. When decrementWork brings it to zero, the operation
 * records the total time and gathers all and failed transactions from every server. It then shows
 * duplicate deployment ID, agent mismatch and result notifications, reports upload statistics, and
 * finally calls each listener. Servers are keyed by URL in insertion order, so a URL maps to one
 * RemoteServer per operation. The shape of the result notification depends on how many distinct
 * transactions remain: one, up to four, or more.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.listener.SyncOperationData;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.zeroturnaround.common.util.HtmlUtils;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationType;

public class SyncOperation {

  private final static Log log = JRebelClientAdapter.getInstance().getLogger(SyncOperation.class);
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(SyncOperation.class);

  protected final static String SYNC_COMPLETE_TITLE = "JRebel synchronization complete";
  protected final static String SYNC_FAIL_TITLE = "JRebel synchronization failed";
  protected final static String AGENT_MISMATCH_TITLE = "JRebel agent mismatch on remote machine and IDE";

  /**
   * Appended to every success message; the link carries the command of the success notification
   * type.
   */
  private final static String FULL_SUCCESS_CASE_LINK =
      "<br><br>" +
          HtmlUtils.link(NotificationType.SYNC_RESULT_SUCCESS.command, "Don't show this again");

  private final static String FULL_FAILURE_CASE_LINK =
      "<br><br>" +
          HtmlUtils.link("openJRebelConsole", "More details") + HtmlUtils.whiteSpace(5) +
          HtmlUtils.link(NotificationType.SYNC_RESULT_FAIL.command, "Don't show this again");

  // Keep latest synced remote version per remote server name
  private final static Map<String, String> versionNotificationShown = Collections.synchronizedMap(new HashMap<String, String>());

  /**
   * Copy-on-write lets listeners be added or removed while notifySyncWorkDone iterates, without a
   * ConcurrentModificationException.
   */
  private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();

  private final BaseRemoteModule project;
  private final SyncOperationSettings settings;
  private AtomicInteger workCount = new AtomicInteger();
  /**
   * Readers take a snapshot with toArray, which the synchronized view performs under the map's
   * lock, instead of iterating the live values.
   */
  private final Map<URI, RemoteServer> servers = Collections.synchronizedMap(new LinkedHashMap<URI, RemoteServer>());
  /**
   * Set at construction, so the total time runs from creating the operation to the last decrement.
   */
  private volatile long beginTimeInMs = System.currentTimeMillis();
  private volatile long totalTimeInMs;

  public SyncOperation(BaseRemoteModule project, SyncOperationSettings settings) {
    this.project = project;
    this.settings = settings;
  }

  public SyncOperationSettings getSettings() {
    return settings;
  }

  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  public void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  /**
   * A fresh operation has a count of zero and so reports finished, which is why RemoteServers
   * increments it immediately after creating it.
   */
  public boolean hasFinished() {
    return workCount.get() <= 0;
  }

  public void incrementWork() {
    workCount.incrementAndGet();
  }

  public void decrementWork() {
    // Only a decrement that lands exactly on zero reports. For example, counts 2, 1, 0 fire once.
    // A later increment and decrement back to zero would fire again.
    int remaining = workCount.decrementAndGet();
    if (remaining == 0) {
      totalTimeInMs = System.currentTimeMillis() - beginTimeInMs;
      consoleLog.info("Synchronization took " + totalTimeInMs + " ms in total.");
      notifySyncWorkDone();
    }
    if (remaining < 0) {
      consoleLog.debug("Error: Remote sync work count miscalculated: " + remaining);
    }
  }

  private void notifySyncWorkDone() {
    // Statistics
    List<Transaction> allTransactions = new ArrayList<Transaction>();
    List<Transaction> failedTransactions = new ArrayList<Transaction>();
    Map<String, List<String>> projectsWithDuplicateDeploymentIDsPerServer = new HashMap<String, List<String>>();

    for (RemoteServer server : servers.values().toArray(new RemoteServer[0])) {
      allTransactions.addAll(server.getAllTransactions());
      failedTransactions.addAll(server.getFailedTransactions());
      // Bring together projects with duplicate deployment ids per server
      if (server.getProjectsWithDuplicateDeploymentIDs().size() > 0) {
        String serverName = server.getServerConf().getNameOrUrl();
        // Servers with different URLs but the same name or URL text have their project lists
        // merged under one key.
        if (projectsWithDuplicateDeploymentIDsPerServer.containsKey(serverName)) {
          projectsWithDuplicateDeploymentIDsPerServer.get(serverName).addAll(server.getProjectsWithDuplicateDeploymentIDs());
        } else {
          projectsWithDuplicateDeploymentIDsPerServer.put(serverName, server.getProjectsWithDuplicateDeploymentIDs());
        }
      }
    }

    log.trace("Finished syncOp with {} out of {} transactions failing", failedTransactions.size(), allTransactions.size());
    showNotificationDuplicateIDs(projectsWithDuplicateDeploymentIDsPerServer);
    sendNotification(allTransactions, failedTransactions);
    sendReloadStats(allTransactions, failedTransactions);
    // Listeners run after all notifications and statistics, so they see the final total time.
    for (Listener listener : listeners) {
      try {
        listener.finished(allTransactions, failedTransactions, totalTimeInMs);
      } catch (Exception ex) {
        consoleLog.error(ex);
      }
    }
  }

  private void showNotificationDuplicateIDs(Map<String, List<String>> projectsWithDuplicateDeploymentIDsPerServer) {
    for (String server : projectsWithDuplicateDeploymentIDsPerServer.keySet()) {
      project.getContext().getNotifier().showRemoteServerDuplicateDeploymentDetected(server, projectsWithDuplicateDeploymentIDsPerServer.get(server));
    }
  }

  public RemoteServer addServer(RemoteServerConfiguration configuration) {
    synchronized (servers) {
      // The lookup by URL comes first, so a server already added is returned whatever its
      // configuration's validity. Holding the lock across get and put stops two threads from
      // creating two servers for one URL.
      RemoteServer server = servers.get(configuration.getUrl());
      if (server == null && configuration.isValid()) {
        server = new RemoteServer(configuration);
        servers.put(configuration.getUrl(), server);
      }
      return server;
    }
  }

  public List<Transaction> findAllTransactions() {
    List<Transaction> transactions = new ArrayList<Transaction>();
    for (RemoteServer server : servers.values().toArray(new RemoteServer[0])) {
      transactions.addAll(server.getAllTransactions());
    }
    return transactions;
  }

  public List<Transaction> findFailedTransactions() {
    List<Transaction> failed = new ArrayList<Transaction>();
    for (RemoteServer server : servers.values().toArray(new RemoteServer[0])) {
      failed.addAll(server.getFailedTransactions());
    }
    return failed;
  }

  void sendNotification(List<Transaction> transactions, List<Transaction> failedTransactions) {
    // Duplicates collapse under TransactionInfo's equality, and the HashSet drops the original
    // order.
    List<TransactionInfo> failedInfos = transactionsToTransactionInfos(failedTransactions);
    List<TransactionInfo> infos = transactionsToTransactionInfos(transactions);

    // For example, 3 infos with 1 failed triggers the filter. 2 infos with both failed does not,
    // and neither does a single info.
    boolean ignoreMissingModuleErrorsBecauseAtleastOneModuleSucceeded = infos.size() > 1 && !failedInfos.isEmpty() && failedInfos.size() < infos.size();

    if (ignoreMissingModuleErrorsBecauseAtleastOneModuleSucceeded) {
      // At least one transaction succeeded, so missing module errors are left out of the notification
      failedInfos = excludeMissingModuleErrors(failedInfos);
      // Both lists shrink, which can change which notification shape is chosen below. With no
      // transactions at all, infos is empty and the listed branch shows a success notice holding
      // only the link, subject to settings.
      infos = excludeMissingModuleErrors(infos);
    }

    consoleLog.debug("Showing notification with result " + failedInfos.size() + " out of " + infos.size() + " transactions failing");

    boolean showVersionMismatch = false;

    for (Transaction tx : transactions) {
      String version = tx.getServerJRebelVersion();
      if (version != null) {
        // put records this version and returns the one seen before for that server name, in a map
        // shared by all operations. A warning is raised only when the version changed since then
        // and also differs from the IDE's. For example, if a server reports version A twice while
        // the IDE has version B, only the first sync warns.
        if (!version.equals(versionNotificationShown.put(tx.getRemoteServer().getName(), version))
            && !version.equals(JRebelClientAdapter.getInstance().getClientSettings().getConfigVersion())) {
          consoleLog.debug("Remote machine '{}' has a jrebel version '{}' which differs from the IDE", tx.getRemoteServer().getName(), version);
          // Deployed version differs from local version in IDE
          showVersionMismatch = true;
        }
      }
    }

    if (showVersionMismatch) {
      project.getContext().getNotifier().createSingleWarningNotification(AGENT_MISMATCH_TITLE,
          "The JRebel agent version here and on the remote machine are different.<br>Upgrade JRebel on your remote machine.",
          NotificationType.AGNET_MISMATCH_WITH_REMOTE);
    }

    // One info gets a detailed message with the exception text; two to four are listed line by
    // line; five or more are summarised as counts.
    if (infos.size() == 1) {
      showSingleTransactionNotification(infos.get(0));
    } else if (infos.size() <= 4) {
      showListedTransactionsNotification(infos, failedInfos);
    } else {
      showGroupedTransactionsNotification(infos);
    }
  }

  /**
   * Drops the infos whose transactions failed with a missing module error.
   *
   * @param failedInfos List of transaction infos
   * @return List of transaction infos without the missing module errors
   */
  private List<TransactionInfo> excludeMissingModuleErrors(List<TransactionInfo> failedInfos) {
    final List<TransactionInfo> failedWithoutMissingModuleErrors = new ArrayList<TransactionInfo>();
    for (TransactionInfo info : failedInfos) {
      RemotingException.ErrorCode errorCode = info.getTransaction().getErrorCode();
      if (errorCode != null && errorCode.isMissingModuleError()) {
        log.trace(info.getTransaction().getLoggingPrefix() + "Excluding missing module error from user notification");
      } else {
        failedWithoutMissingModuleErrors.add(info);
      }
    }
    return failedWithoutMissingModuleErrors;
  }

  private void showSingleTransactionNotification(TransactionInfo info) {
    if (info.getException() == null) {
      showSuccessNotificationWithSettingsCheck(String.format("Synchronization succeeded for project %s to server %s.%s",
          info.getProject(), info.getServer(), FULL_SUCCESS_CASE_LINK));
    } else {
      project.getContext().getNotifier().createSingleErrorNotification(SYNC_FAIL_TITLE,
          String.format("Synchronization of project %s to server %s failed: %s%s",
              info.getProject(), info.getServer(), info.getException(), FULL_FAILURE_CASE_LINK),
          NotificationType.SYNC_RESULT_FAIL);
    }
  }

  private void showListedTransactionsNotification(List<TransactionInfo> infos, List<TransactionInfo> failedInfos) {
    StringBuilder notification = new StringBuilder();
    // The explicit iterator lets "<br>" go only between entries, never after the last one.
    for (Iterator<TransactionInfo> iterator = infos.iterator(); iterator.hasNext(); ) {
      TransactionInfo info = iterator.next();
      if (info.getException() == null) {
        notification.append(String.format("OK: %s to %s", info.getProject(), info.getServer()));
      } else {
        notification.append(String.format("Failed: %s to %s", info.getProject(), info.getServer()));
      }
      if (iterator.hasNext()) {
        notification.append("<br>");
      }
    }
    if (failedInfos.isEmpty()) {
      notification.append(FULL_SUCCESS_CASE_LINK);
      showSuccessNotificationWithSettingsCheck(notification.toString());
    } else {
      notification.append(FULL_FAILURE_CASE_LINK);
      // If every listed transaction failed, an error notice is shown; a mix gives a warning. Both
      // carry the failure links.
      if (infos.size() == failedInfos.size()) {
        project.getContext().getNotifier().createSingleErrorNotification(SYNC_FAIL_TITLE, notification.toString(),
            NotificationType.SYNC_RESULT_FAIL);
      } else {
        project.getContext().getNotifier().createSingleWarningNotification(SYNC_COMPLETE_TITLE, notification.toString(),
            NotificationType.SYNC_RESULT_FAIL);
      }
    }
  }

  private void showGroupedTransactionsNotification(List<TransactionInfo> infos) {
    TransactionInfoSummary summary = new TransactionInfoSummary(infos);
    if (summary.getNrProjectsFail() == 0) {
      showSuccessNotificationWithSettingsCheck(
          getGroupedSuccessMessage(summary) + FULL_SUCCESS_CASE_LINK);
    } else if (summary.getNrProjectsSuccess() == 0) {
      project.getContext().getNotifier().createSingleErrorNotification(SYNC_FAIL_TITLE,
          getGroupedFailureMessage(summary) + FULL_FAILURE_CASE_LINK, NotificationType.SYNC_RESULT_FAIL);
    } else {
      project.getContext().getNotifier().createSingleWarningNotification(SYNC_COMPLETE_TITLE,
          getGroupedSuccessMessage(summary) + "<br>" + getGroupedFailureMessage(summary) + FULL_FAILURE_CASE_LINK,
          NotificationType.SYNC_RESULT_FAIL);
    }
  }

  private void showSuccessNotificationWithSettingsCheck(String message) {
    // The setting suppresses only success notices; warnings and errors are always shown.
    if (settings.shouldShowSuccessNotification()) {
      project.getContext().getNotifier().createSingleSuccessNotification(SYNC_COMPLETE_TITLE, message, NotificationType.SYNC_RESULT_SUCCESS);
    } else {
      consoleLog.debug("not showing success notification due to settings");
    }
  }

  private List<TransactionInfo> transactionsToTransactionInfos(List<Transaction> transactions) {
    Set<TransactionInfo> set = new HashSet<TransactionInfo>();
    for (Transaction transaction : transactions) {
      if (!set.add(new TransactionInfo(transaction))) {
        consoleLog.debug("Skipped duplicate TransactionInfo for " + transaction.getProject().getName());
      }
    }
    return new ArrayList<TransactionInfo>(set);
  }

  void sendReloadStats(List<Transaction> transactions, List<Transaction> failedTransactions) {
    // With no transactions (0 >= 0) or with all of them failed, no statistics are sent.
    if (failedTransactions.size() >= transactions.size()) {
      return;
    }
    boolean succeeded = false;
    for (Transaction transaction : transactions) {
      if (transaction.hasException()) {
        continue;
      }
      // Only a successful transaction that changed or removed at least one file counts; a success
      // that uploaded nothing does not.
      if (transaction.getChangedFilesSize() > 0 || transaction.getRemovedFilesSize() > 0) {
        succeeded = true;
        break;
      }
    }
    if (succeeded) {
      // Fires at most once per completion, however many transactions uploaded files.
      project.getContext().getSyncCompletion().finishedWithUpload(new SyncOperationData(totalTimeInMs));
    }
  }

  private String getGroupedSuccessMessage(TransactionInfoSummary summary) {
    return String.format("Sync succeeded for %d %s on %d %s.", summary.getNrProjectsSuccess(), pluralise("project", summary.getNrProjectsSuccess()),
        summary.getNrServersSuccess(), pluralise("server", summary.getNrServersSuccess()));
  }

  private String getGroupedFailureMessage(TransactionInfoSummary summary) {
    return String.format("Sync failed for %d %s on %d %s.", summary.getNrProjectsFail(), pluralise("project", summary.getNrProjectsFail()),
        summary.getNrServersFail(), pluralise("server", summary.getNrServersFail()));
  }

  private static String pluralise(String s, int count) {
    // A count of 0 also gives the plural, for example "0 projects".
    return count == 1 ? s : s + "s";
  }

  public static interface Listener {

    /**
     * @param allTransactions the transactions of the operation
     * @param failedTransactions those of them that failed
     * @param syncTimeMillis how long the operation took
     */
    public void finished(List<Transaction> allTransactions, List<Transaction> failedTransactions, long syncTimeMillis);
  }
}
