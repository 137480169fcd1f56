/*
 * Project service that restarts code analysis of open files so that FindingsExternalAnnotator
 * recomputes its annotations. It reacts to two sources: fetch results, which restart the fetched
 * file if it is open in an editor, and preference changes, where a change to the Problems-tab
 * setting restarts every open file. Restarts are deferred with invokeLater and run in a read
 * action after checking that the project and file are still valid. The constructor subscribes to
 * preferences, register subscribes a newly created instance to fetch results as well, and dispose
 * removes both subscriptions.
 */
package com.melnevo.ide.intellij.findings.problems;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.melnevo.ide.commons.findings.FindingsFetchFailure;
import com.melnevo.ide.commons.findings.FindingsFetchSuccess;
import com.melnevo.ide.commons.findings.services.IFindingFetchStateService;
import com.melnevo.ide.commons.findings.services.IFindingsListener;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.intellij.UiPreferences;
import com.melnevo.ide.intellij.model.ResourceReferences;
import com.melnevo.ide.intellij.plugin.IntellijServiceRegistry;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Objects;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * Triggers findings re-publication when fetches complete or when the tab-visibility setting changes.
 *
 * <p>Restarts the code analysis of the affected open files, so that {@link FindingsExternalAnnotator} runs
 * again.</p>
 */
@Service(Service.Level.PROJECT)
public final class FindingsExternalAnnotatorTrigger implements IFindingsListener, PropertyChangeListener, Disposable {

	private final Project project;
	private final UiPreferences uiPreferences;

	@VisibleForTesting
	public FindingsExternalAnnotatorTrigger(Project project) {
		this.project = Objects.requireNonNull(project);
		this.uiPreferences = project.getService(UiPreferences.class);
		// Subscribing in the constructor means every instance listens to preference changes,
		// including instances built by register.
		this.uiPreferences.addPropertyChangeListener(this);
	}

	public static void register(IFindingFetchStateService findingFetchStateService, Project project) {
		FindingsExternalAnnotatorTrigger trigger = new FindingsExternalAnnotatorTrigger(project);
		findingFetchStateService.addListener(trigger);
	}

	@Override
	public void dispose() {
		IntellijServiceRegistry.forProjectScope(project).getService(IFindingFetchStateService.class)
				.removeListener(this);
		uiPreferences.removePropertyChangeListener(this);
	}

	@Override
	public void onFindingsFetchSucceeded(ResourceReference fetchResource, FindingsFetchSuccess fetchResult) {
		// Resources with no virtual file are ignored; only the file changes here, not the
		// findings, because the annotator fetches them again through resend.
		ResourceReferences.toVirtualFile(fetchResource).ifPresent(this::refreshFile);
	}

	@Override
	public void onFindingsFetchFailed(ResourceReference fetchResource, FindingsFetchFailure fetchResult) {
		// A failed fetch also restarts analysis, since the annotator then shows the previous
		// commit's findings.
		ResourceReferences.toVirtualFile(fetchResource).ifPresent(this::refreshFile);
	}

	@VisibleForTesting
	public void refreshFile(VirtualFile file) {
		VirtualFile[] openFiles = FileEditorManager.getInstance(project).getOpenFiles();
		// Files not open in an editor are skipped because they have no highlighting to restart;
		// the check compares by equals against the open-file list.
		boolean isOpen = Arrays.asList(openFiles).contains(file);
		if (isOpen) {
			ApplicationManager.getApplication().invokeLater(() -> restartAnalysis(file));
		}
	}

	@VisibleForTesting
	public void refreshOpenFiles() {
		// The list is taken before deferring, so a file closed in the meantime is still restarted
		// if it remains valid.
		VirtualFile[] openFiles = FileEditorManager.getInstance(project).getOpenFiles();
		ApplicationManager.getApplication().invokeLater(() -> {
			for (VirtualFile openFile : openFiles) {
				restartAnalysis(openFile);
			}
		});
	}

	private void restartAnalysis(VirtualFile file) {
		ReadAction.run(() -> {
			// Checked inside the read action because the project or file can be disposed between
			// scheduling and running.
			if (project.isDisposed() || !file.isValid()) {
				return;
			}
			PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
			if (psiFile != null && psiFile.isValid()) {
				// Restarting highlighting for this file reruns its annotation passes, including
				// the external annotator.
				DaemonCodeAnalyzer.getInstance(project).restart(psiFile);
			}
		});
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// The name must match the property name UiPreferences fires; changes to any other property
		// do not restart analysis.
		if ("showFindingsInProblemsTab".equals(event.getPropertyName())) {
			refreshOpenFiles();
		}
	}
}
