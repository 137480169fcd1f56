/*
 * Re-fetches findings when files are saved. The resource delta is walked with a
 * ChangeDeltaVisitor, and its added or changed files are intersected with the files open in
 * editors of the active workbench page. Only that overlap is sent to a fetch task on the task
 * executor, together with the current automatic pre-commit analysis preference. Each stage returns
 * early on an empty set, so the editor lookup is skipped when no file content changed.
 */
package com.melnevo.ide.eclipse.findings;

import com.google.common.collect.Sets;
import com.melnevo.ide.MelnevoIDEActivator;
import com.melnevo.ide.commons.findings.tasks.FetchFindingsTask;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.eclipse.IUiPreferences;
import com.melnevo.ide.eclipse.model.ResourceReferences;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.ide.commons.ui.editor.EditorUtils;
import org.solmerio.ide.commons.ui.logging.LoggingUtils;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;

/**
 * {@link IResourceChangeListener} that detects when a relevant file has been changed and then triggers re-query of
 * findings for all changes in one file.
 */
public class FileSaveListener implements IResourceChangeListener {

	private final IWorkbench workbench;

	private final ITaskExecutor taskExecutor;

	private final IServiceRegistry serviceRegistry;

	/** Constructor */
	public FileSaveListener(IWorkbench workbench) {
		this.workbench = workbench;
		// Registry and executor are resolved once here and reused for every event.
		this.serviceRegistry = EclipseServiceRegistry.getInstance();
		this.taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
	}

	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		// special visitor that collects all changed resources.
		ChangeDeltaVisitor visitor = new ChangeDeltaVisitor();

		try {
			IResourceDelta delta = event.getDelta();
			if (delta != null) {
				delta.accept(visitor);
			}
		} catch (CoreException e) {
			// The visitor keeps whatever it collected before the failure, so those files are still
			// handled below.
			LoggingUtils.error(MelnevoIDEActivator.getDefault(), e);
		}

		Set<ResourceReference> changedResources = visitor.getAddedOrChangedResources();
		if (changedResources.isEmpty()) {
			// Nothing to do
			return;
		}

		Set<ResourceReference> openResources = getOpenInEditorReferences();

		// Guava returns a view backed by both sets. For example, changed {A, B} and open {B, C}
		// give {B}.
		Set<ResourceReference> relevantResources = Sets.intersection(changedResources, openResources);
		if (relevantResources.isEmpty()) {
			// Nothing to do
			return;
		}

		// The preference is read when the event arrives, so changing it affects the next save.
		taskExecutor.execute(FetchFindingsTask.createFetchTask(serviceRegistry, ENotificationCause.INDIRECT, relevantResources, IUiPreferences.getInstance().isAutomaticPreCommitAnalysisEnabled()));
	}

	private Set<ResourceReference> getOpenInEditorReferences() {
		IWorkbenchWindow activeWindow = workbench.getActiveWorkbenchWindow();
		// Without an active window or page there are no editors to match, and the empty set makes
		// the caller return without scheduling.
		if (activeWindow == null) {
			return Collections.emptySet();
		}

		IWorkbenchPage activePage = activeWindow.getActivePage();
		if (activePage == null) {
			return Collections.emptySet();
		}

		Set<ResourceReference> result = new HashSet<>();
		// Only editors of the active page count; files open only in other pages or windows are not
		// refreshed.
		for (IEditorReference editorRef : activePage.getEditorReferences()) {
			try {
				// When no ResourceReference results for an editor's file, that editor adds
				// nothing.
				ResourceReferences.fromIResource(EditorUtils.getEditorFile(editorRef.getEditorInput()))
						.ifPresent(result::add);
			} catch (PartInitException e) {
				// Editors whose input cannot be obtained are skipped.
			}
		}
		return result;
	}
}
