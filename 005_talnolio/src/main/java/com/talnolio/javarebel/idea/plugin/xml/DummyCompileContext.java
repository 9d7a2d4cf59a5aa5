/*
 * Supplies a minimal compile context so that a Gradle configuration generator can run outside a
 * real build. GradleXmlUtils.generateGradleModel builds one from a project-wide scope and the
 * project, then passes it in. Only the scope, the project, the rebuild flag and message reporting
 * do anything. The text-argument message overloads discard their input, a CompilerMessage object
 * is logged, and the other queries throw UnsupportedOperationException, so a caller relying on
 * them fails.
 */
package com.talnolio.javarebel.idea.plugin.xml;

import com.intellij.openapi.compiler.CompileScope;
import com.intellij.openapi.compiler.CompilerMessage;
import com.intellij.openapi.compiler.CompilerMessageCategory;
import com.intellij.openapi.compiler.ex.CompileContextEx;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;

public class DummyCompileContext implements CompileContextEx {

    private static final Log log = Log.getInstance(DummyCompileContext.class);

    /**
     * Scope handed back unchanged by getCompileScope; it is set once in the constructor.
     */
    private final CompileScope moduleScope;
    private final Project project;

	public DummyCompileContext(CompileScope moduleScope, Project project) {
		this.moduleScope = moduleScope;
		this.project = project;
	}

	/**
	 * Text-form messages are dropped silently, so anything reported this way leaves no trace in
	 * the log.
	 */
	@Override
	public void addMessage(@NotNull CompilerMessageCategory category, String s,
			String s1, int i, int i1) {
	}

	@Override
	public void addMessage(@NotNull CompilerMessageCategory category, String s,
			String s1, int i, int i1, Navigatable navigatable) {
	}

	public void addMessage(@NotNull CompilerMessageCategory category, String s,
			String s1, int i, int i1,
            @Nullable Navigatable navigatable, Collection<String> collection) {
	}

    @NotNull
	@Override
	public CompilerMessage[] getMessages(@NotNull CompilerMessageCategory compilerMessageCategory) {
		// Like most queries below, this throws, so a caller reading messages back gets an
		// unchecked exception instead of an empty array.
		throw new UnsupportedOperationException();
	}

	@Override
	public int getMessageCount(@Nullable CompilerMessageCategory compilerMessageCategory) {
		throw new UnsupportedOperationException();
	}

    @NotNull
	@Override
	public ProgressIndicator getProgressIndicator() {
		throw new UnsupportedOperationException();
	}

	@Override
	public CompileScope getCompileScope() {
		// Returns the scope passed to the constructor, which is project-wide when GradleXmlUtils
		// builds this context.
		return moduleScope;
	}

	@Override
	public CompileScope getProjectCompileScope() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void requestRebuildNextTime(String s) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isRebuildRequested() {
		throw new UnsupportedOperationException();
	}

    @Nullable
	public String getRebuildReason() {
		throw new UnsupportedOperationException();
	}

	@Override
	public com.intellij.openapi.module.Module getModuleByFile(@NotNull VirtualFile virtualFile) {
		throw new UnsupportedOperationException();
	}

    @Nullable
    @Override
	public VirtualFile getModuleOutputDirectory(@NotNull com.intellij.openapi.module.Module module) {
		throw new UnsupportedOperationException();
	}

    @Nullable
	@Override
	public VirtualFile getModuleOutputDirectoryForTests(com.intellij.openapi.module.Module module) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isMake() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isAutomake() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isRebuild() {
		// The only boolean query that is answered; it always reports that this is not a rebuild.
		return false;
	}

    @NotNull
	@Override
	public Project getProject() {
		return project;
	}

	public boolean isAnnotationProcessorsEnabled() {
		throw new UnsupportedOperationException();
	}

	@Nullable
	@Override
	public <T> T getUserData(@NotNull Key<T> key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public <T> void putUserData(@NotNull Key<T> key, @Nullable T t) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void addMessage(CompilerMessage msg) {
		// Message objects are the one kind recorded, and they are logged at info level rather than
		// stored, so getMessages could not return them.
		log.info("addMessage: {}", msg);
	}

    @Override
	public void addScope(CompileScope compileScope) {
		throw new UnsupportedOperationException();
	}
}
