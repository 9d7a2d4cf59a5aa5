// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeneralCommandLine {
    private String exePath;
    private final ParametersList parameters = new ParametersList();
    private final Map<String, String> environment = new LinkedHashMap<>();
    private File workDirectory;

    public GeneralCommandLine() {}
    public GeneralCommandLine(List<String> command) {
        if (!command.isEmpty()) {
            exePath = command.get(0);
            for (String c : command.subList(1, command.size())) parameters.add(c);
        }
    }

    public String getExePath() { return exePath; }
    public GeneralCommandLine withExePath(String exePath) { this.exePath = exePath; return this; }
    public void setExePath(String exePath) { this.exePath = exePath; }
    public ParametersList getParametersList() { return parameters; }
    public Map<String, String> getEnvironment() { return environment; }
    public File getWorkDirectory() { return workDirectory; }
    public GeneralCommandLine withWorkDirectory(String path) { workDirectory = path == null ? null : new File(path); return this; }
    /**
     * exeName is ignored here; IntelliJ uses it, when not null, in place of the exe path.
     */
    public List<String> getCommandLineList(String exeName) {
        List<String> list = new ArrayList<>();
        list.add(exePath);
        list.addAll(parameters.getList());
        return list;
    }
    public String getCommandLineString() { return String.join(" ", getCommandLineList(null)); }

    public Process createProcess() throws ExecutionException {
        ProcessBuilder pb = new ProcessBuilder(getCommandLineList(null));
        pb.environment().putAll(environment);
        if (workDirectory != null) pb.directory(workDirectory);
        try {
            return pb.start();
        } catch (IOException e) {
            throw new ExecutionException(e.getMessage(), e);
        }
    }
}
