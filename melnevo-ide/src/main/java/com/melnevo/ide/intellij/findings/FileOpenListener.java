/*
 * Fetches findings for each file opened in an editor of the project. The constructor looks up the
 * preferences, the project-scoped service registry and its task executor once; fileOpened then
 * turns the opened file into a resource reference and hands the executor one fetch task for just
 * that file.
 */
package com.melnevo.ide.intellij.findings;

import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.melnevo.ide.commons.findings.tasks.FetchFindingsTask;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.intellij.UiPreferences;
import com.melnevo.ide.intellij.model.ResourceReferences;
import com.melnevo.ide.intellij.plugin.IntellijServiceRegistry;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

/**
 * Listens for opened files and fetches current findings from Melnevo.
 */
public class FileOpenListener implements FileEditorManagerListener {

	private final UiPreferences uiPreferences;
	private final IServiceRegistry serviceRegistry;
	private final ITaskExecutor taskExecutor;

	public FileOpenListener(@NotNull Project project) {
		this.uiPreferences = project.getService(UiPreferences.class);
		this.serviceRegistry = IntellijServiceRegistry.forProjectScope(project);
		// The executor comes from the same registry that is later passed into each fetch task.
		this.taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
	}

	@Override
	public void fileOpened(@NotNull FileEditorManager source, @NotNull VirtualFile file) {
		// Files with no resource reference become null and are skipped without fetching.
		ResourceReference resource = ResourceReferences.fromVirtualFile(file).orElse(null);
		if (resource == null) {
			return;
		}

		// Read on every open rather than stored, so a changed preference applies to the next
		// opened file.
		boolean usePreCommit = uiPreferences.isAutomaticPreCommitAnalysisEnabled();
		taskExecutor.execute(
				FetchFindingsTask.createFetchTask(serviceRegistry, ENotificationCause.INDIRECT, Collections.singleton(resource), usePreCommit)
		);
	}

}
