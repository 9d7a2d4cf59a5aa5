// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.util.Key;
import java.io.*;
import java.nio.charset.Charset;

/** Runs the command line; its output is handed to notifyTextAvailable line by line. */
public class OSProcessHandler extends ProcessHandler {
    private final Process process;
    private Thread stdout;
    private Thread stderr;

    public OSProcessHandler(GeneralCommandLine commandLine) throws ExecutionException {
        this.process = commandLine.createProcess();
    }

    @Override public void startNotify() {
        super.startNotify();
        notifyTextAvailable("Started\n", ProcessOutputTypes.SYSTEM);
        stdout = pump(process.getInputStream(), ProcessOutputTypes.STDOUT);
        stderr = pump(process.getErrorStream(), ProcessOutputTypes.STDERR);
    }

    private Thread pump(InputStream in, Key<?> type) {
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, Charset.defaultCharset()))) {
                String line;
                while ((line = r.readLine()) != null) notifyTextAvailable(line + "\n", type);
            } catch (IOException ignored) {
            }
        }, "OSProcessHandler output");
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * Output is dropped here; IntelliJ hands it to the process listeners.
     */
    public void notifyTextAvailable(String text, Key outputType) {}

    @Override public boolean waitFor() {
        try {
            process.waitFor();
            if (stdout != null) stdout.join();
            if (stderr != null) stderr.join();
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override public boolean isProcessTerminated() { return !process.isAlive(); }
    @Override public Integer getExitCode() { return process.isAlive() ? null : process.exitValue(); }
    @Override public OutputStream getProcessInput() { return process.getOutputStream(); }
    @Override public void destroyProcess() { process.destroy(); }
}
