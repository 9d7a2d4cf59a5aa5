/*
 * Runs on its own daemon thread and, once a minute, looks for a running session started by the
 * "JRebel Executor" or "JRebel Debug" executor in any open project. When such a session exists, it
 * watches the agent log named by the rebel.log.file property. The log counts as appended if its
 * length or modification time rises within about ten one-second polls, and the other two flags are
 * examined only after that. doReport then turns the flags into log warnings. stop() sets a
 * volatile flag and interrupts the thread, so the thread exits without waiting out a sleep.
 */
package com.talnolio.javarebel.idea.plugin;

import com.intellij.execution.ExecutionManager;
import com.intellij.execution.Executor;
import com.intellij.execution.impl.ExecutionManagerImpl;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.talnolio.javarebel.conf.RebelConf;

import java.io.File;
import java.util.List;

import org.zeroturnaround.jrebel.client.logger.Log;

class IntellijAgentMonitor implements Runnable {

    private static final Log log = Log.getInstance(IntellijAgentMonitor.class);

    private static final String REBEL_LOG = "rebel.log.file";
    private static final String THREAD_NAME = "rebel-intellij-agent-monitor";
    /**
     * Seconds between checks; doSleep turns this into a 60 000 ms wait.
     */
    private static final int SLEEP_MAIN = 60;
    /**
     * One-second polls, up to TRY_FILE of them, so a quiet log is judged unchanged after about ten
     * seconds.
     */
    private static final int SLEEP_FILE = 1;
    private static final int TRY_FILE = 10;

    /**
     * Results of the latest cycle, written and read only on the monitor thread.
     */
    private boolean isClassReloaded = false;
    private boolean isFrameworkDetected = false;
    private boolean isLogAppended = false;
    /**
     * Volatile so a stop() from any thread is seen; stop() also interrupts the monitor thread.
     */
    private volatile boolean stop = false;
    /**
     * Kept so stop() can interrupt the thread started by start().
     */
    private volatile Thread monitorThread;

    @Override
    public void run() {
        doLoop();
    }

    void start() {
        // Cleared so a monitor stopped earlier can be started again.
        stop = false;

        log.info("JRebel Agent monitor is starting");

        final Thread thread = new Thread(this, THREAD_NAME);
        // Daemon, so the thread does not keep the JVM alive at shutdown.
        thread.setDaemon(true);
        monitorThread = thread;
        thread.start();
    }

    void stop() {
        stop = true;
        log.info("JRebel Agent monitor is stopping");
        final Thread thread = monitorThread;
        // Null when start() has never run; the interrupt wakes the thread from Thread.sleep so the
        // loop ends promptly.
        if (thread != null) {
            thread.interrupt();
        }
    }

    private boolean isRebelActive() {
        for (final Project project : ProjectManager.getInstance().getOpenProjects()) {
            // The cast lets the code call getRunningDescriptors and getExecutors on the
            // implementation, and the filter s -> true keeps every running descriptor.
            final ExecutionManagerImpl executionManager = (ExecutionManagerImpl) ExecutionManager.getInstance(project);
            final List<RunContentDescriptor> descriptors = executionManager.getRunningDescriptors(s -> true);
            for (final RunContentDescriptor descriptor : descriptors) {
                for (final Executor executor : executionManager.getExecutors(descriptor)) {
                    // Returns at the first descriptor run by either executor ID; the result is
                    // false when no project is open or nothing matches.
                    if ("JRebel Executor".equals(executor.getId()) || "JRebel Debug".equals(executor.getId())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void doLoop() {
        while (!stop && !Thread.currentThread().isInterrupted()) {
            // Sleeps before the first check, so nothing is examined during the first minute after
            // start().
            doSleep(SLEEP_MAIN);
            if (!isRebelActive()) {
                // With no matching session the cycle is skipped, leaving the flags and the log
                // untouched.
                continue;
            }
            doMonitor();
            doReport();
        }
    }

    private void doMonitor() {
        monitorLogAppended();
        // Without fresh log output the other checks are skipped, and doReport emits only the
        // logfile warning.
        if (!isLogAppended) {
            return;
        }
        monitorFrameworkDetected();
        monitorClassReloaded();
    }

    private void doReport() {
        if (!isLogAppended) {
            log.warn("JRebel Agent logfile was not updated");
            return;
        }
        if (!isFrameworkDetected) {
            log.warn("JRebel Agent has not detected any known frameworks");
        }
        if (!isClassReloaded) {
            log.warn("JRebel Agent has not reloaded any classes");
        }
    }

    private void doSleep(final int seconds) {
        try {
            // Example: seconds = 60 gives 60 000 ms.
            Thread.sleep(1000L * seconds);
        }
        catch (final InterruptedException e) {
            log.error(e);
            // Restoring the interrupt flag lets the while condition in doLoop see it and leave the
            // loop.
            Thread.currentThread().interrupt();
        }
    }

    private void monitorLogAppended() {
        // Reset first, so any early return below reports the log as not appended.
        isLogAppended = false;
        try {
            // A missing property is logged as an error, and the cycle counts as no output.
            if (RebelConf.getProperty(REBEL_LOG) == null) {
                log.error("JRebel Agent configuration property is null [{}]", REBEL_LOG);
                return;
            }
            final File logfile = new File(RebelConf.getProperty(REBEL_LOG));
            if (!logfile.exists()) {
                log.error("JRebel Agent logfile does not exist [{}]", logfile.getAbsolutePath());
                return;
            }
            if (!logfile.isFile()) {
                log.error("JRebel Agent logfile is not a file [{}]", logfile.getAbsolutePath());
                return;
            }
            // Baseline taken before the first sleep. Example: a 4 000-byte log that reaches 4 100
            // bytes during the second poll sets the flag after about two seconds and ends the
            // loop.
            final long logfileLength = logfile.length();
            final long logfileModified = logfile.lastModified();
            int attempt = 0;
            while (!isLogAppended && attempt < TRY_FILE) {
                attempt++;
                doSleep(SLEEP_FILE);
                if (logfileLength < logfile.length() || logfileModified < logfile.lastModified()) {
                    isLogAppended = true;
                }
            }
        }
        catch (final Exception e) {
            // Any exception is logged here instead of ending the monitor thread.
            log.error("JRebel Agent logfile monitoring failed", e);
        }
    }

    private void monitorFrameworkDetected() {
        isFrameworkDetected = false;
        // the log file is not parsed yet, only its path is resolved
        final File logfile = new File(RebelConf.getProperty(REBEL_LOG));
    }

    private void monitorClassReloaded() {
        isClassReloaded = false;
        // the log file is not parsed yet, only its path is resolved
        final File logfile = new File(RebelConf.getProperty(REBEL_LOG));
    }
}
