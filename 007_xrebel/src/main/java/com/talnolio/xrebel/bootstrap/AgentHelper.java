/*
 * Guards agent start-up in two ways. checkDuplicateAgent remembers in a static flag whether an
 * agent start was already seen. checkOnBootclasspath prints a console warning when this class was
 * not loaded by the bootstrap class loader. Both write their warnings through a
 * StandardConsoleLogger built on the default logging streams.
 */
package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.AgentAccess;
import com.talnolio.xrebel.sdk.logging.LoggingStreams;
import com.talnolio.xrebel.sdk.logging.console.ConsoleLogger;
import com.talnolio.xrebel.sdk.logging.console.StandardConsoleLogger;

import java.io.File;

public class AgentHelper {

    /**
     * Set by the first checkDuplicateAgent call and never reset.
     */
    private static boolean started;

    /**
     * Returns false on the first call and sets the flag; every later call in the same class loader
     * returns true and prints the warning. The caller stops start-up on true.
     */
    public static boolean checkDuplicateAgent() {
        if (started) {
            // the agent has already been started (multiple -javaagent specifications)
            ConsoleLogger logger = new StandardConsoleLogger(LoggingStreams.createDefault(), "XRebel: ");
            logger.showWarning("");
            logger.showWarning("You have multiple '{}'s as -javaagent in your server startup script", AgentAccess.getAgentFile());
            logger.showWarning("");
            return true;
        } else {
            started = true;
            return false;
        }
    }

    public static void checkOnBootclasspath() {
        // warn if we're not loaded by the bootstrap class loader
        if (AgentHelper.class.getClassLoader() != Class.class.getClassLoader()) {
            File file = AgentAccess.getAgentFile();
            if (file != null) {
                // Suggests just the jar name when the jar sits directly in the working directory,
                // otherwise the full path. For example, jar /opt/srv/a.jar with user.dir /opt/srv
                // gives "a.jar". File.equals compares path strings, so a relative agent path does
                // not match.
                String bootClassPath = file.getParentFile().equals(new File(System.getProperty("user.dir"))) ? file.getName() : file.getPath();

                ConsoleLogger logger = new StandardConsoleLogger(LoggingStreams.createDefault(), "XRebel: ");
                logger.showWarning("");
                logger.showWarning("");
                logger.showWarning("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                logger.showWarning("Please rename '{}' to 'xrebel.jar'", file.getName());
                logger.showWarning("or add '-Xbootclasspath/a:{}' to the command line!", bootClassPath);
                logger.showWarning("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                logger.showWarning("");
                logger.showWarning("");
            }
        }
    }

}
