/*
 * Before the IDE saves all of its documents, checks whether automatic pre-commit analysis is
 * enabled for this project and, if so, collects the files that are both unsaved and open in one of
 * this project's editors. It turns those files into resource references and submits one pre-commit
 * fetch task for them. The project's preferences, service registry and task executor are looked up
 * once in the constructor and reused on every save. The unsaved-document list comes from an
 * application-wide manager, so intersecting it with this project's open files keeps the fetch
 * limited to this project.
 */
package com.melnevo.ide.intellij.findings;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileDocumentManagerListener;
import com.intellij.openapi.fileEditor.FileEditorManager;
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

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Fetches pre-commit findings for open files with unsaved changes before all documents are saved.
 */
public class FileSaveListener implements FileDocumentManagerListener {

	/**
	 * Used to look up the editors that are open in this project.
	 */
	private final Project project;

	private final UiPreferences uiPreferences;

	private final IServiceRegistry serviceRegistry;

	private final ITaskExecutor taskExecutor;

	/**
	 * A null project fails here with a NullPointerException, before any service lookup.
	 */
	public FileSaveListener(Project project) {
		this.project = Objects.requireNonNull(project);
		this.uiPreferences = project.getService(UiPreferences.class);
		this.serviceRegistry = IntellijServiceRegistry.forProjectScope(project);
		this.taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
	}

	@Override
	public void beforeAllDocumentsSaving() {
		// The preference object is cached, but the flag is read again on each save, so turning the
		// option on or off takes effect at the next save.
		boolean usePreCommit = uiPreferences.isAutomaticPreCommitAnalysisEnabled();
		if (!usePreCommit) {
			return;
		}

		Set<ResourceReference> unsavedResources = computeResourceReferences(getUnsavedFiles());
		Set<ResourceReference> openResources = computeResourceReferences(getOpenFiles());
		// For example, unsaved {A, B} and open {B, C} give {B}: a file that is unsaved but not
		// open here, or open but already saved, is not fetched.
		Set<ResourceReference> fetchResources = Sets.intersection(unsavedResources, openResources);

		// With nothing to fetch, no task is submitted at all.
		if (fetchResources.isEmpty()) {
			return;
		}

		// The intersection view is passed on as it is; both sets behind it are immutable, so its
		// contents cannot change afterwards.
		taskExecutor.execute(FetchFindingsTask.createPreCommitTask(serviceRegistry, fetchResources,
				ENotificationCause.INDIRECT));
	}

	/**
	 * Returns the open files within the given project.
	 */
	private Set<VirtualFile> getOpenFiles() {
		FileEditorManager fileEditorManager = FileEditorManager.getInstance(project);
		// Open files are taken from this project's editor manager only.
		return Arrays.stream(fileEditorManager.getOpenFiles()).collect(Collectors.toSet());
	}

	/**
	 * Returns the unsaved files in the document buffer.
	 */
	private static Set<VirtualFile> getUnsavedFiles() {
		// The unsaved documents are mapped back to their files through the same manager that
		// reports them.
		FileDocumentManager fileDocumentManager = FileDocumentManager.getInstance();
		return Arrays.stream(fileDocumentManager.getUnsavedDocuments())
				.map(fileDocumentManager::getFile)
				.collect(Collectors.toSet());
	}

	/**
	 * Returns the set of {@link ResourceReference}s that are reachable from the given {@link VirtualFile}s. See
	 * {@link ResourceReferences#fromVirtualFile(VirtualFile)} for details on how such a reference is
	 * constructed.
	 */
	private ImmutableSet<ResourceReference> computeResourceReferences(
			Collection<VirtualFile> virtualFiles) {
		ImmutableSet.Builder<ResourceReference> fetchResources = ImmutableSet.builder();
		for (VirtualFile file : virtualFiles) {
			// Files that have no resource reference are skipped, and files that map to the same
			// reference collapse into one entry of the set.
			ResourceReferences.fromVirtualFile(file).ifPresent(fetchResources::add);
		}
		return fetchResources.build();
	}

}
