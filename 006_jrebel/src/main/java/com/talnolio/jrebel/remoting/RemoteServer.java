/*
 * Runs sync transactions for one valid server configuration on a TransactionExecutor shared by
 * every server with the same root URI. scheduleSync raises the SyncOperation's work count before
 * submitting and lowers it once, either in the task's finally block or right away if submission is
 * refused. Each executed task records its Transaction in allTransactions, and failed ones also in
 * failedTransactions. A connection failure cancels queued tasks, and the executor's error state
 * makes later tasks skip. Copy-on-write lists let callers read results while tasks append.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.util.UriUtil;
import com.talnolio.jrebel.remoting.util.TransactionExecutor;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;

public class RemoteServer {

    private static final ConsoleLog consoleLog = ConsoleLog.getInstance(RemoteServer.class);

    /**
     * Static and keyed by root URI, so servers sharing a root share one executor and its
     * connection-error state until clearExecutors runs.
     */
    private static final ConcurrentMap<URI, TransactionExecutor> executors = new ConcurrentHashMap<URI, TransactionExecutor>();

    private final RemoteServerConfiguration serverConf;
    private final TransactionExecutor transactionExecutor;

    private CopyOnWriteArrayList<Transaction> failedTransactions = new CopyOnWriteArrayList<Transaction>();
    private CopyOnWriteArrayList<Transaction> allTransactions = new CopyOnWriteArrayList<Transaction>();
    private List<String> duplicatedDeploymentIDs = new CopyOnWriteArrayList<String>();
    private boolean isUpgradeNotificationShown;

    public RemoteServer(RemoteServerConfiguration serverConf) {
        this.serverConf = serverConf;
        // Rejects a null or invalid configuration before any executor is created or looked up.
        if (serverConf == null || !serverConf.isValid()) {
            throw new IllegalArgumentException("Invalid remote server configuration");
        }
        this.transactionExecutor = getOrCreateExecutor(serverConf.getUrl());
    }

    public void scheduleSync(final BaseRemoteModule project, final SyncOperation syncOperation) {
        final Watcher watcher = Watcher.getInstance();

        // register the pending transaction with the sync operation
        syncOperation.incrementWork();

        boolean submitted = transactionExecutor.submit(new Runnable() {

            @Override
            public void run() {
                try {

                    // try-with-resources closes the transaction on every exit, including the early
                    // skip return.
                    try (Transaction transaction = new Transaction(project, serverConf, watcher.hasValidLicense())) {
                        // skip transaction if some previous transaction already had connection failures
                        if (transactionExecutor.hasConnectionErrors()) {
                            transaction.setException(new RemotingException(RemotingException.ErrorCode.ERR_SKIPPING_TRANSACTION));
                            allTransactions.add(transaction);
                            failedTransactions.add(transaction);
                            consoleLog.info(transaction.getLoggingPrefix() + "Skipping transaction because of previous connection errors");
                            return;
                        }

                        transaction.synchronize();

                        allTransactions.add(transaction);
                        if (transaction.hasException()) {
                            failedTransactions.add(transaction);
                            Throwable exception = transaction.getException();
                            if (exception instanceof RemotingException) {
                                RemotingException remEx = (RemotingException) exception;

                                if (RemotingException.ErrorCode.CONNECTION_FAILURE.equals(remEx.getErrorCode())) {
                                    consoleLog.info(transaction.getLoggingPrefix() + "Got connection error during transaction, cancelling future transactions in current operation");
                                    // Cancels tasks still queued on the shared executor, so the
                                    // remaining work of this operation is not attempted.
                                    transactionExecutor.cancelFutureTasks();
                                }

                                // The flag limits the out-of-date notice to once per RemoteServer
                                // instance.
                                if (remEx.shouldShowUpgradeWarning() && !isUpgradeNotificationShown) {
                                    isUpgradeNotificationShown = true;
                                    project.getContext().getNotifier().showRemoteServerOutOfDateError(String.valueOf(serverConf.getUrl()));
                                }

                                if (RemotingException.ErrorCode.ERR_DUPLICATE_DEPLOYMENT_ID.equals(remEx.getErrorCode())) {
                                    // Stores the project name on every such failure, so a name can
                                    // appear more than once.
                                    duplicatedDeploymentIDs.add(project.getName());
                                }
                            }
                        }
                    }
                } catch (Throwable ex) {
                    // Any throwable from creating, synchronising or closing the transaction is
                    // logged and not rethrown. The finally block still releases the work unit.
                    consoleLog.error(project.getLoggingPrefix() + "Unexpected exception from synchronizing", ex);
                } finally {
                    syncOperation.decrementWork();
                }
            }
        });

        // the task was not accepted, so release its work unit here
        if (!submitted) syncOperation.decrementWork();
    }

    private static TransactionExecutor getOrCreateExecutor(URI url) {
        URI root = UriUtil.reduceToRootPath(url);
        if (root == null) root = url;// fall back to the full URL
        // putIfAbsent followed by get means concurrent callers receive the same executor. A losing
        // caller's freshly built executor is simply discarded.
        executors.putIfAbsent(root, new TransactionExecutor());
        return executors.get(root);
    }

    public static void clearExecutors() {
        // Snapshots the executors before clearing, then shuts each one down. Servers created
        // afterwards get new executors, while existing RemoteServer instances keep their old
        // reference.
        Collection<TransactionExecutor> values = new ArrayList<TransactionExecutor>(executors.values());
        executors.clear();
        for (TransactionExecutor value : values) {
            value.shutdown();
        }
    }

    /**
     * Returns the live list, not a copy, so it keeps growing as tasks finish.
     */
    public List<Transaction> getFailedTransactions() {
        return failedTransactions;
    }

    public List<Transaction> getAllTransactions() {
        return allTransactions;
    }

    public List<String> getProjectsWithDuplicateDeploymentIDs() {
        return duplicatedDeploymentIDs;
    }

    public RemoteServerConfiguration getServerConf() {
        return serverConf;
    }
}
