// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.execution.configurations;

import com.intellij.openapi.projectRoots.Sdk;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JavaParameters {
    private Sdk jdk;
    private String mainClass;
    private String workingDirectory;
    private final ParametersList vmParameters = new ParametersList();
    private final ParametersList programParameters = new ParametersList();
    private final List<String> classPath = new ArrayList<>();
    private final Map<String, String> env = new LinkedHashMap<>();

    public Sdk getJdk() { return jdk; }
    public void setJdk(Sdk jdk) { this.jdk = jdk; }
    public String getMainClass() { return mainClass; }
    public void setMainClass(String mainClass) { this.mainClass = mainClass; }
    public String getWorkingDirectory() { return workingDirectory; }
    public void setWorkingDirectory(String workingDirectory) { this.workingDirectory = workingDirectory; }
    public ParametersList getVMParametersList() { return vmParameters; }
    public ParametersList getProgramParametersList() { return programParameters; }
    public List<String> getClassPath() { return classPath; }
    public Map<String, String> getEnv() { return env; }
    public void setEnv(Map<String, String> env) { this.env.clear(); if (env != null) this.env.putAll(env); }

    public GeneralCommandLine toCommandLine() throws com.intellij.execution.ExecutionException {
        GeneralCommandLine cl = new GeneralCommandLine();
        // Without a JDK this stub falls back to the running JVM; IntelliJ fails instead.
        String home = jdk != null ? jdk.getHomePath() : System.getProperty("java.home");
        cl.setExePath(home + File.separator + "bin" + File.separator + "java");
        for (String p : vmParameters.getArray()) cl.getParametersList().add(p);
        if (!classPath.isEmpty()) {
            cl.getParametersList().add("-classpath");
            cl.getParametersList().add(String.join(File.pathSeparator, classPath));
        }
        if (mainClass != null) cl.getParametersList().add(mainClass);
        for (String p : programParameters.getArray()) cl.getParametersList().add(p);
        cl.getEnvironment().putAll(env);
        cl.withWorkDirectory(workingDirectory);
        return cl;
    }
}
