/*
 * Turns the files selected when the action fires into one browser-opening task and hands it to the
 * project's task executor. A single file becomes a task that carries the line range selected at
 * the caret. Several files become one task over all of them that map to resource references, and
 * more than five first need the user's confirmation. Every creation step returns an empty Optional
 * when there is nothing to open, and actionPerformed then runs nothing.
 */
package com.melnevo.ide.intellij.actions;

import com.google.common.collect.ImmutableList;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.VirtualFile;
import com.melnevo.ide.commons.findings.LineRange;
import com.melnevo.ide.commons.mappings.tasks.OpenResourceInBrowserTask;
import com.melnevo.ide.commons.mappings.tasks.OpenResourcesInBrowserTask;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.intellij.UiPreferences;
import com.melnevo.ide.intellij.model.ResourceReferences;
import com.melnevo.ide.intellij.plugin.IntellijServiceRegistry;
import com.melnevo.ide.intellij.util.ui.MessageBundleAction;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import icons.MelnevoIcons;

import java.util.Arrays;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Action to open the selected resources in the default browser.
 */
public class OpenResourceInBrowserAction extends MessageBundleAction {

	/**
	 * Above this count the user is asked before opening; exactly five files still open without a
	 * dialog.
	 */
	private static final int MAX_FILES_WITHOUT_CONFIRMATION = 5;

	public OpenResourceInBrowserAction() {
		super(OpenResourceInBrowserAction.class, MelnevoIcons.Actions.OPEN_IN_BROWSER);
	}

	@Override
	public void actionPerformed(AnActionEvent event) {
		Project project = event.getProject();
		// Without a project there is no service registry to resolve, so the action silently does
		// nothing.
		if (project == null) {
			return;
		}

		IServiceRegistry serviceRegistry = IntellijServiceRegistry.forProjectScope(project);

		// The project's preferences are passed down so the confirmation step can read and store
		// the "do not ask again" choice.
		Optional<TaskBase> task = createOpenInBrowserTask(
				serviceRegistry,
				event,
				project.getService(UiPreferences.class)
		);

		ITaskExecutor taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
		// A task runs only when one was built; an empty selection, files that map to no resource,
		// or a declined dialog leave nothing to execute.
		task.ifPresent(taskExecutor::execute);
	}

	private static Optional<TaskBase> createOpenInBrowserTask(
			IServiceRegistry serviceRegistry,
			AnActionEvent event,
			UiPreferences uiPreferences
	) {
		VirtualFile[] files = event.getData(CommonDataKeys.VIRTUAL_FILE_ARRAY);
		if (files == null || files.length == 0) {
			return Optional.empty();
		}

		// The single-file path never asks for confirmation and is the only one that uses the
		// caret; with several files the caret is ignored.
		if (files.length == 1) {
			LineRange lineRange = toLineRange(event.getData(LangDataKeys.CARET));
			return createOpenResourceInBrowserTask(serviceRegistry, files[0], lineRange);
		} else if (!confirmMultipleResources(uiPreferences, files.length)) {
			return Optional.empty();
		}

		return createOpenResourcesInBrowserTask(serviceRegistry, files);
	}

	private static LineRange toLineRange(@Nullable Caret caret) {
		if (caret == null) {
			return LineRange.unspecified();
		}

		Document document = caret.getEditor()
				.getDocument();

		// Document line numbers are zero-based, so one is added: a selection from line index 2 to
		// line index 4 becomes the range 3 to 5.
		int firstLine = document.getLineNumber(caret.getSelectionStart()) + 1;
		int lastLine = document.getLineNumber(caret.getSelectionEnd()) + 1;
		return LineRange.specified(firstLine, lastLine);
	}

	private static Optional<TaskBase> createOpenResourceInBrowserTask(
			IServiceRegistry serviceRegistry,
			VirtualFile file,
			LineRange lineRange
	) {
		var resource = ResourceReferences.fromVirtualFile(file)
				.orElse(null);
		// A file that cannot be mapped to a resource reference yields no task rather than an
		// error.
		if (resource == null) {
			return Optional.empty();
		}

		return Optional.of(new OpenResourceInBrowserTask(serviceRegistry, resource, lineRange, false));
	}

	private static Optional<TaskBase> createOpenResourcesInBrowserTask(
			IServiceRegistry serviceRegistry,
			VirtualFile... files
	) {
		// Files that map to no resource are dropped, so of three selected files with one
		// unmappable, two are opened.
		ImmutableList<ResourceReference> resources = Arrays
				.stream(files)
				.map(ResourceReferences::fromVirtualFile)
				.filter(Optional::isPresent)
				.map(Optional::get)
				.collect(ImmutableList.toImmutableList());

		// The task is skipped only when none of the selected files map to a resource.
		if (resources.isEmpty()) {
			return Optional.empty();
		}

		return Optional.of(new OpenResourcesInBrowserTask(serviceRegistry, resources, false));
	}

	/**
	 * Returns true when opening may go ahead: for five or fewer files, when the user earlier
	 * ticked the checkbox, or when the user answers yes.
	 */
	private static boolean confirmMultipleResources(UiPreferences uiPreferences, int filesCount) {
		// small amount of files; no confirmation needed
		if (filesCount <= MAX_FILES_WITHOUT_CONFIRMATION) {
			return true;
		}

		// user had previously disabled the confirmation (via a checkbox in the dialog); no confirmation needed
		if (uiPreferences.isDoNotAskAgainOpenInBrowserConfirmationEnabled()) {
			return true;
		}

		int answer = Messages.showYesNoDialog(
				MessageBundles.getMessage(OpenResourceInBrowserAction.class,
						"OpenResourceInBrowserAction.YesNoDialog.message", filesCount),
				MessageBundles.getMessage(OpenResourceInBrowserAction.class,
						"OpenResourceInBrowserAction.YesNoDialog.title"),
				MessageBundles.getMessage(OpenResourceInBrowserAction.class,
						"OpenResourceInBrowserAction.YesNoDialog.yesText"),
				MessageBundles.getMessage(OpenResourceInBrowserAction.class,
						"OpenResourceInBrowserAction.YesNoDialog.noText"),
				Messages.getQuestionIcon(),
				new DialogWrapper.DoNotAskOption.Adapter() {
					// The dialog passes the checkbox state here; once it is stored as selected,
					// the preference check above returns true on later calls and the dialog is
					// skipped.
					@Override
					public void rememberChoice(boolean isSelected, int exitCode) {
						// store if the checkbox was selected, so that no confirmation is needed the next time
						uiPreferences.setDoNotAskAgainOpenInBrowserConfirmationEnabled(isSelected);
					}
				}
		);
		// Any result other than yes cancels the whole multi-file open.
		return answer == Messages.YES;
	}

}
