package com.melnevo.ide.intellij.actions;

import com.google.common.collect.ImmutableList;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DoNotAskOption;
import com.intellij.openapi.ui.MessageDialogBuilder;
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

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/** Opens the current selected resource in the browser. */
public class OpenResourceInBrowserAction extends MessageBundleAction {

	/** Allows opening up to this number of files without confirmation. */
	private static final int MAX_FILES_WITHOUT_CONFIRMATION = 5;

	public OpenResourceInBrowserAction() {
		super(OpenResourceInBrowserAction.class, MelnevoIcons.Actions.OPEN_IN_BROWSER);
	}

	@Override
	public void actionPerformed(AnActionEvent event) {
		Project project = event.getProject();
		// Without a project there is no registry or preferences, so the action does nothing.
		if (project == null) {
			return;
		}

		IServiceRegistry serviceRegistry = IntellijServiceRegistry.forProjectScope(project);
		UiPreferences uiPreferences = project.getService(UiPreferences.class);
		Optional<TaskBase> taskBase = createOpenInBrowserTask(project, serviceRegistry, event, uiPreferences);
		ITaskExecutor taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
		// Nothing runs when no task was built: no files, no file that maps to a resource, or the
		// user declined the confirmation.
		taskBase.ifPresent(taskExecutor::execute);
	}

	/**
	 * <p>
	 * Creates the task to open the current selected files in the browser. The task will open a resource if exactly one file
	 * is selected, or multiple resources, if multiple are selected.
	 * </p>
	 *
	 * <p>
	 * In case of opening multiple resources, the user is shown a confirmation dialog, unless the user has disabled this
	 * remembered his choice.
	 * </p>
	 */
	private static Optional<TaskBase> createOpenInBrowserTask(Project project, IServiceRegistry serviceRegistry,
			AnActionEvent event, UiPreferences uiPreferences) {
		// A null or empty selection produces no task and no dialog.
		VirtualFile[] files = event.getData(CommonDataKeys.VIRTUAL_FILE_ARRAY);
		if (files == null || files.length == 0) {
			return Optional.empty();
		}

		// Only a single file carries the caret's line range. Opening several files ignores the
		// caret.
		if (files.length == 1) {
			LineRange lineRange = toLineRange(event.getData(LangDataKeys.CARET));
			return createOpenResourceInBrowserTask(serviceRegistry, files[0], lineRange);
		} else {
			// The confirmation counts every selected file, including files that later fail to map
			// to a resource.
			if (!confirmMultipleResources(project, uiPreferences, files.length)) {
				return Optional.empty();
			}
			return createOpenResourcesInBrowserTask(serviceRegistry, files);
		}
	}

	/** Creates a line range from the given optional Caret. */
	private static LineRange toLineRange(@Nullable Caret caret) {
		// Without a caret the resource is opened with no line range.
		if (caret == null) {
			return LineRange.unspecified();
		}

		Document document = caret.getEditor().getDocument();
		// IntelliJ line numbers start at zero, Talun ones at 1
		int startLine = document.getLineNumber(caret.getSelectionStart()) + 1;
		int endLine = document.getLineNumber(caret.getSelectionEnd()) + 1;
		// With no selection, start and end are both the caret offset, so both lines equal the
		// caret line. For example, IntelliJ lines 0 to 4 become 1 to 5.
		return LineRange.specified(startLine, endLine);
	}

	/** Creates a task to open a single resource to open in the browser. */
	private static Optional<TaskBase> createOpenResourceInBrowserTask(IServiceRegistry serviceRegistry,
			VirtualFile file, LineRange lineRange) {
		// A file that cannot be mapped to a resource yields no task rather than an error.
		ResourceReference resource = ResourceReferences.fromVirtualFile(file).orElse(null);
		if (resource == null) {
			return Optional.empty();
		}
		return Optional.of(new OpenResourceInBrowserTask(serviceRegistry, resource, lineRange, false));
	}

	/** Creates a task to open multiple resources to open in the browser. */
	private static Optional<TaskBase> createOpenResourcesInBrowserTask(IServiceRegistry serviceRegistry,
			VirtualFile... files) {
		// Unmappable files are dropped silently. The remaining resources keep the selection order.
		ImmutableList<ResourceReference> resources =
				Arrays.stream(files)
						.map(ResourceReferences::fromVirtualFile)
						.filter(Optional::isPresent)
						.map(Optional::get)
						.collect(ImmutableList.toImmutableList());
		// If none of the files map to a resource, no task is created.
		if (resources.isEmpty()) {
			return Optional.empty();
		}

		return Optional.of(new OpenResourcesInBrowserTask(serviceRegistry, resources, false));
	}

	/**
	 * Asks the user for confirmation that multiple browser tabs should be opened, if opening the guard `filesCount` files.
	 */
	private static boolean confirmMultipleResources(Project project, UiPreferences uiPreferences, int filesCount) {
		// With the limit of 5, selecting 5 files opens them directly, while 6 files go on to the
		// preference check or the dialog.
		if (filesCount <= MAX_FILES_WITHOUT_CONFIRMATION) {
			// no confirmation for less than some number of resources
			return true;
		}
		// Once the stored flag is set, every larger selection opens without asking.
		if (uiPreferences.isDoNotAskAgainOpenInBrowserConfirmationEnabled()) {
			// the user has already answered the confirmation
			return true;
		}

		MessageDialogBuilder.YesNo dialogBuilder = MessageDialogBuilder.yesNo(MessageBundles.getMessage(
						OpenResourceInBrowserAction.class, "OpenResourceInBrowserAction.YesNoDialog.title"),
				MessageBundles.getMessage(OpenResourceInBrowserAction.class,
						"OpenResourceInBrowserAction.YesNoDialog.message", filesCount),
				Messages.getQuestionIcon())
				.yesText(MessageBundles.getMessage(OpenResourceInBrowserAction.class,
						"OpenResourceInBrowserAction.YesNoDialog.yesText"))
				.noText(MessageBundles.getMessage(OpenResourceInBrowserAction.class,
						"OpenResourceInBrowserAction.YesNoDialog.noText"))
				.doNotAsk(new DoNotAskOption.Adapter() {
					// The stored flag follows only the checkbox. The exit code is not looked at.
					@Override
					public void rememberChoice(boolean isSelected, int exitCode) {
						uiPreferences.setDoNotAskAgainOpenInBrowserConfirmationEnabled(isSelected);
					}
				});

		// Returns true only when the user answers yes.
		return dialogBuilder.ask(project);
	}

	@NonNull
	@Override
	public ActionUpdateThread getActionUpdateThread() {
		return ActionUpdateThread.EDT;
	}
}
