/*
 * Opens the files selected in the IDE in the browser. actionPerformed takes the file selection
 * from the event, and createOpenInBrowserTask picks a path. No files gives no task. One file gives
 * a single-resource task carrying the caret's line range. Several files give one multi-resource
 * task, possibly after a confirmation dialog. Files that cannot be resolved to resource references
 * are dropped, and if none remain nothing is executed. The dialog's "do not ask again" choice is
 * kept in the project's UiPreferences service.
 */
package com.melnevo.ide.intellij.mappings.actions;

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
import com.melnevo.ide.commons.browser.tasks.OpenInBrowserTaskBase;
import com.melnevo.ide.commons.findings.IdeLineRange;
import com.melnevo.ide.commons.mappings.tasks.OpenResourcesInBrowserTask;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.intellij.UiPreferences;
import com.melnevo.ide.intellij.findings.utils.DisposableUtils;
import com.melnevo.ide.intellij.model.ResourceReferences;
import com.melnevo.ide.intellij.plugin.IntellijServiceRegistry;
import com.melnevo.ide.intellij.util.ui.MessageBundleAction;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import icons.MelnevoIcons;

import java.util.Arrays;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class OpenResourceInBrowserAction extends MessageBundleAction {

	/**
	 * Up to five files open without asking. Six or more show the dialog unless the user has chosen
	 * not to be asked again.
	 */
	private static final int MAX_FILES_WITHOUT_CONFIRMATION = 5;

	private static final Logger LOGGER = LogManager.getLogger(OpenResourceInBrowserAction.class);

	public OpenResourceInBrowserAction() {
		super(OpenResourceInBrowserAction.class, MelnevoIcons.Actions.OPEN_IN_BROWSER);
	}

	@Override
	public void actionPerformed(@NonNull AnActionEvent event) {
		Project project = event.getProject();
		// A disposed project ends the action before services or preferences are looked up.
		if (DisposableUtils.isDisposed(project)) {
			LOGGER.debug("Project {} is already disposed", project);
			return;
		}
		IServiceRegistry serviceRegistry = IntellijServiceRegistry.forProjectScope(project);
		ITaskExecutor taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
		// The Optional is empty when there are no files, the user declines, or no file resolves to
		// a resource.
		Optional<OpenInBrowserTaskBase> task =
				createOpenInBrowserTask(project, serviceRegistry, event, project.getService(UiPreferences.class));
		task.ifPresent(taskExecutor::execute);
	}

	private static Optional<OpenInBrowserTaskBase> createOpenInBrowserTask(
			Project project,
			IServiceRegistry serviceRegistry,
			AnActionEvent event,
			UiPreferences uiPreferences) {
		VirtualFile[] files = event.getData(CommonDataKeys.VIRTUAL_FILE_ARRAY);
		if (files == null || files.length == 0) {
			return Optional.empty();
		} else if (files.length == 1) {
			// Only the single-file path uses the caret. With several files, no line range is
			// passed.
			IdeLineRange lineRange = toLineRange(event.getData(LangDataKeys.CARET));
			return createOpenResourceInBrowserTask(serviceRegistry, files[0], lineRange);
		} else {
			// The dialog comes before any file is resolved, so declining skips resolution
			// entirely.
			if (!confirmMultipleResources(project, uiPreferences, files.length)) {
				return Optional.empty();
			}
			return createOpenResourcesInBrowserTask(serviceRegistry, files);

		}
	}

	private static IdeLineRange toLineRange(@Nullable Caret caret) {
		if (caret == null) {
			return IdeLineRange.unspecified();
		}
		Document document = caret.getEditor().getDocument();
		// Document line numbers start at zero, so adding one gives 1-based lines. A selection from
		// a line with index 9 to one with index 11 gives the range 10 to 12. With no selection,
		// start and end are the caret offset, so the range covers one line.
		int firstLine = document.getLineNumber(caret.getSelectionStart()) + 1;
		int lastLine = document.getLineNumber(caret.getSelectionEnd()) + 1;
		return IdeLineRange.specified(firstLine, lastLine);
	}

	private static Optional<OpenInBrowserTaskBase> createOpenResourceInBrowserTask(
			IServiceRegistry serviceRegistry,
			VirtualFile file,
			IdeLineRange lineRange) {
		// A file with no resource reference yields no task, and no message is shown.
		ResourceReference resource = ResourceReferences.fromVirtualFile(file).orElse(null);
		if (resource == null) {
			return Optional.empty();
		}
		return Optional.of(new OpenResourcesInBrowserTask(serviceRegistry, ENotificationCause.DIRECT, resource,
				lineRange, false));
	}

	private static Optional<OpenInBrowserTaskBase> createOpenResourcesInBrowserTask(
			IServiceRegistry serviceRegistry,
			VirtualFile... files) {
		// Unresolved files are skipped without notice, and the rest keep their selection order.
		ImmutableList<ResourceReference> resources = Arrays.stream(files)
				.map(ResourceReferences::fromVirtualFile)
				.filter(Optional::isPresent)
				.map(Optional::get)
				.collect(ImmutableList.toImmutableList());
		if (resources.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(new OpenResourcesInBrowserTask(serviceRegistry, ENotificationCause.DIRECT, resources,
				false));
	}

	private static boolean confirmMultipleResources(Project project, UiPreferences uiPreferences, int filesCount) {
		// For example, 5 files return true with no dialog, while 6 files go on to the preference
		// check.
		if (filesCount <= MAX_FILES_WITHOUT_CONFIRMATION) {
			return true;
		}
		// Once "do not ask again" has been stored as true, every later batch in this project opens
		// without asking.
		if (uiPreferences.isDoNotAskAgainOpenInBrowser()) {
			return true;
		}
		MessageDialogBuilder.YesNo dialogBuilder = MessageDialogBuilder
				.yesNo(MessageBundles.getMessage(OpenResourceInBrowserAction.class, "OpenResourceInBrowserAction" +
								".YesNoDialog.title"),
						MessageBundles.getMessage(OpenResourceInBrowserAction.class, "OpenResourceInBrowserAction" +
								".YesNoDialog.message", filesCount), Messages.getQuestionIcon())
				.yesText(MessageBundles.getMessage(OpenResourceInBrowserAction.class, "OpenResourceInBrowserAction" +
						".YesNoDialog.yesText")).noText(
						MessageBundles.getMessage(OpenResourceInBrowserAction.class, "OpenResourceInBrowserAction" +
								".YesNoDialog.noText"))
				.doNotAsk(new DoNotAskOption.Adapter() {
					@Override
					public void rememberChoice(boolean isSelected, int exitCode) {
						// exitCode is ignored, and only the checkbox state is stored in the
						// preference read above.
						uiPreferences.setDoNotAskAgainOpenInBrowser(isSelected);
					}
				});
		// Returns true only when the user picks the yes option. The modal dialog needs the event
		// dispatch thread chosen below.
		return dialogBuilder.ask(project);
	}

	@Override
	public @NonNull ActionUpdateThread getActionUpdateThread() {
		// EDT is used because this action can open a modal confirmation dialog.
		return ActionUpdateThread.EDT;
	}
}
