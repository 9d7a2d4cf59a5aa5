/*
 * Switches the IDE's global "hotswap after compile" setting from ask to always while a debug
 * process run by JRebelDebugRunner is alive, then puts it back when that process stops.
 * processStarted records the original value per process and processStopped removes it and restores
 * it. The restore happens only if processStarted recorded an entry for that same process. Both
 * paths are gated by isJRebelDebugProcess, which checks a configuration flag and the session's
 * runner.
 */
package com.talnolio.javarebel.idea.plugin.runner;

import com.intellij.debugger.settings.DebuggerSettings;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerManagerListener;
import com.talnolio.javarebel.conf.RebelConf;

import java.util.WeakHashMap;

import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * XDebuggerManagerListener for controlling hot swap dialog for JRebel debug sessions.
 * 
 */

public class JRebelDebuggerManagerListener implements XDebuggerManagerListener {

    private static final Log log = Log.getInstance(JRebelDebuggerManagerListener.class);

    /**
     * Holds an entry only for processes whose setting was changed. Weak keys let a process that
     * never reports a stop be collected without being kept alive here.
     */
    private WeakHashMap<XDebugProcess, String> initialHotSwapSetting = new WeakHashMap<XDebugProcess, String>();
    
    public JRebelDebuggerManagerListener() {
    }

    @Override
    public void processStarted(XDebugProcess debugProcess) {
        if (isJRebelDebugProcess(debugProcess)) {
            String initialSetting = DebuggerSettings.getInstance().RUN_HOTSWAP_AFTER_COMPILE;
            // Only the ask value is overridden. A setting of always or never is left alone and
            // nothing is recorded, so the matching stop restores nothing.
            if (DebuggerSettings.RUN_HOTSWAP_ASK.equals(initialSetting)) {
                initialHotSwapSetting.put(debugProcess, initialSetting);
                DebuggerSettings.getInstance().RUN_HOTSWAP_AFTER_COMPILE = DebuggerSettings.RUN_HOTSWAP_ALWAYS;
                log.info("DebuggerSettings#RUN_HOTSWAP_AFTER_COMPILE set to {}",
                         DebuggerSettings.getInstance().RUN_HOTSWAP_AFTER_COMPILE);
            }
        }
    }

    @Override
    public void processStopped(XDebugProcess debugProcess) {
        if (isJRebelDebugProcess(debugProcess)) {
            String initialSetting = initialHotSwapSetting.remove(debugProcess);
            if (initialSetting != null) {
                // If the setting is no longer always, for example because the user changed it
                // during the session, that newer choice is kept.
                if (DebuggerSettings.RUN_HOTSWAP_ALWAYS.equals(DebuggerSettings.getInstance().RUN_HOTSWAP_AFTER_COMPILE)) {
                    DebuggerSettings.getInstance().RUN_HOTSWAP_AFTER_COMPILE = initialSetting;
                    log.info("DebuggerSettings#RUN_HOTSWAP_AFTER_COMPILE reset to {}", initialSetting);
                }
            }
        }
    }

    private boolean isJRebelDebugProcess(XDebugProcess debugProcess) {
        // The flag defaults to true. When it is false, both start and stop treat every process as
        // non-JRebel.
        if (!RebelConf.getBooleanOrDefault("rebel.ide.intellij.suppress_hotswap_dialog", true)) {
            return false;
        }
        XDebugSession session = debugProcess.getSession();
        try {
            // getExecutionEnvironment is looked up reflectively on the session implementation
            ExecutionEnvironment env = (ExecutionEnvironment)session.getClass().getDeclaredMethod("getExecutionEnvironment").invoke(session);
            // Any reflection or cast failure lands in the catch, so the process is treated as not
            // JRebel.
            return  env.getRunner() instanceof JRebelDebugRunner;
        } catch (Exception ex) {
            log.warn("Failed to access debug session execution environment", ex);
            return false;
        }
    }

}
