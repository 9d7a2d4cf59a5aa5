// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.execution.application;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.JavaCommandLine;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.LocatableConfigurationBase;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.project.Project;

/** A Java application launch: main class, VM and program parameters, working directory; its state gives the Java parameters. */
public class ApplicationConfiguration extends LocatableConfigurationBase<Object> {
    private String mainClassName;
    private String vmParameters;
    private String programParameters;
    private String workingDirectory;

    public ApplicationConfiguration(String name, Project project, ConfigurationFactory factory) {
        super(project, factory, name);
    }

    public String getMainClassName() { return mainClassName; }
    public void setMainClassName(String mainClassName) { this.mainClassName = mainClassName; }
    public String getVMParameters() { return vmParameters; }
    public void setVMParameters(String vmParameters) { this.vmParameters = vmParameters; }
    public String getProgramParameters() { return programParameters; }
    public void setProgramParameters(String programParameters) { this.programParameters = programParameters; }
    public String getWorkingDirectory() { return workingDirectory; }
    public void setWorkingDirectory(String workingDirectory) { this.workingDirectory = workingDirectory; }

    @Override
    public RunProfileState getState(Executor executor, ExecutionEnvironment environment) throws ExecutionException {
        // This stub sets no JDK or classpath, so the launch uses the running JVM; IntelliJ fills
        // both from the module.
        JavaParameters parameters = new JavaParameters();
        parameters.setMainClass(mainClassName);
        parameters.getVMParametersList().addParametersString(vmParameters);
        parameters.getProgramParametersList().addParametersString(programParameters);
        parameters.setWorkingDirectory(workingDirectory);
        return new JavaApplicationState(parameters);
    }

    public static class JavaApplicationState implements RunProfileState, JavaCommandLine {
        private final JavaParameters parameters;
        public JavaApplicationState(JavaParameters parameters) { this.parameters = parameters; }
        @Override public JavaParameters getJavaParameters() { return parameters; }
        @Override public com.intellij.execution.ExecutionResult execute(Executor executor, com.intellij.execution.runners.ProgramRunner<?> runner) throws ExecutionException {
            com.intellij.execution.process.OSProcessHandler handler = new com.intellij.execution.process.OSProcessHandler(parameters.toCommandLine());
            return () -> handler;
        }
    }
}
