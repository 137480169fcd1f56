package com.melnevo.ide.intellij.highlighting;

import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.melnevo.ide.commons.findings.tasks.FetchFindingsTask;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.services.INotificationService.ECause;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.intellij.UiPreferences;
import com.melnevo.ide.intellij.model.IntellijResource;
import com.melnevo.ide.intellij.model.ResourceReferences;
import com.melnevo.ide.intellij.plugin.IntellijServiceRegistry;

import org.jetbrains.annotations.NotNull;

/**
 * Detects when a file is being opened and automatically triggers fetching of its findings.
 */
public class FileWatcher implements FileEditorManagerListener {

	/** Current project. */
	private final Project project;

	/** Service registry. */
	private final IServiceRegistry serviceRegistry;

	/** Task executor. */
	private final ITaskExecutor taskExecutor;

	/** Creates a new file watcher for the given {@link Project}. */
	public FileWatcher(@NotNull Project project) {
		this.project = project;
		serviceRegistry = IntellijServiceRegistry.forProjectScope(project);
		taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
	}

	@Override
	public void fileOpened(@NotNull FileEditorManager source, @NotNull VirtualFile file) {
		// ensure the file belongs to this project
		if (!IntellijResource.belongsToProject(file, project)) {
			return;
		}

		// Files that cannot be mapped to a resource reference are skipped.
		ResourceReference resource = ResourceReferences.fromVirtualFile(file).orElse(null);
		if (resource == null) {
			return;
		}

		// The preference is read on every open, so a change applies to the next file opened.
		boolean usePreCommit = project.getService(UiPreferences.class).isFetchPreCommitResults();
		// Every open forces a fresh fetch, marked as an indirect cause. No error callback is
		// attached here.
		taskExecutor.execute(new FetchFindingsTask(serviceRegistry, resource, true, ECause.INDIRECT, usePreCommit));
	}
}
