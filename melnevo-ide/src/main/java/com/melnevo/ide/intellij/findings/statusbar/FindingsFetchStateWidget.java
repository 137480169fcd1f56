/*
 * Status bar widget whose icon and tooltip show the fetch state of findings for the file open in
 * the editor. It keeps one current resource and is registered as a listener with the fetch-state
 * service for exactly that resource: handleFileChange moves the registration and dispose removes
 * it. Each fetch callback queues a refresh on the UI thread, and the refresh reads pending state
 * and the last result from the service, not from the callback arguments. A click opens a popup of
 * a registered action group, given the current resource as its selected item.
 */
package com.melnevo.ide.intellij.findings.statusbar;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.impl.status.EditorBasedStatusBarPopup;
import com.intellij.openapi.wm.impl.status.TextPanel;
import com.intellij.util.Consumer;
import com.melnevo.ide.commons.findings.FindingFetchResult;
import com.melnevo.ide.commons.findings.FindingsFetchFailure;
import com.melnevo.ide.commons.findings.FindingsFetchSuccess;
import com.melnevo.ide.commons.findings.services.IFindingFetchStateService;
import com.melnevo.ide.commons.findings.services.IFindingsListener;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.intellij.findings.FindingIcons;
import com.melnevo.ide.intellij.model.ResourceReferences;
import com.melnevo.ide.intellij.plugin.IntellijServiceRegistry;
import com.melnevo.ide.intellij.util.actionsystem.ActionSystemUtils;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.guieffect.qual.SafeEffect;
import org.checkerframework.checker.guieffect.qual.UIType;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A status bar widget showing an icon representing the state of the latest fetched set of findings for the current file.
 */
@UIType
public class FindingsFetchStateWidget extends EditorBasedStatusBarPopup
	implements StatusBarWidget.IconPresentation, IFindingsListener {
	private static final Logger LOGGER = LogManager.getLogger(FindingsFetchStateWidget.class);

	private final IFindingFetchStateService findingFetchStateService;
	/**
	 * Null when no file is selected or the file maps to no resource; the popup is then withheld.
	 */
	private @Nullable ResourceReference currentResource = null;

	protected FindingsFetchStateWidget(Project project) {
		super(project, false);

		IServiceRegistry serviceRegistry = IntellijServiceRegistry.forProjectScope(project);
		findingFetchStateService = serviceRegistry.getService(IFindingFetchStateService.class);

		// Before the project is initialized no editor is consulted, so the resource stays null
		// until handleFileChange is called.
		if (project.isInitialized()) {
			Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
			if (editor != null) {
				Document currentDoc = editor.getDocument();
				VirtualFile currentFile = FileDocumentManager.getInstance().getFile(currentDoc);
				handleFileChange(currentFile);
			}
		}
	}

	public void handleFileChange(@Nullable VirtualFile file) {
		// Unregistering from the old resource first keeps at most one registration alive.
		if (currentResource != null) {
			findingFetchStateService.removeListener(currentResource, this);
		}

		currentResource = ResourceReferences.fromVirtualFile(file)
			.orElse(null);

		if (currentResource != null) {
			findingFetchStateService.addListener(currentResource, this);
			// Asks the service to resend its state for the new resource to this widget, so the
			// icon can update without waiting for a new fetch.
			findingFetchStateService.resend(currentResource, this);
		}
	}

	@Override
	public void dispose() {
		// Unregisters before super.dispose so the service holds no reference to a disposed widget.
		if (currentResource != null) {
			findingFetchStateService.removeListener(currentResource, this);
		}

		super.dispose();
	}

	@Override
	@SafeEffect
	public void onFindingsFetchStarted(ResourceReference fetchResource) {
		LOGGER.traceEntry(null, fetchResource);

		// All three callbacks refresh the same way, since the widget redraws from the service's
		// stored state.
		updateWidget();

		LOGGER.traceExit();
	}

	@Override
	@SafeEffect
	public void onFindingsFetchSucceeded(ResourceReference fetchResource, FindingsFetchSuccess fetchResult) {
		LOGGER.traceEntry(null, fetchResource, fetchResult);

		updateWidget();

		LOGGER.traceExit();
	}

	@Override
	@SafeEffect
	public void onFindingsFetchFailed(ResourceReference fetchResource, FindingsFetchFailure fetchResult) {
		LOGGER.traceEntry(null, fetchResource, fetchResult);

		updateWidget();

		LOGGER.traceExit();
	}

	@SafeEffect
	private void updateWidget() {
		// The callbacks are marked @SafeEffect and may run off the UI thread, so the icon change
		// and update are queued with invokeLater.
		ApplicationManager.getApplication().invokeLater(() -> {
			((TextPanel.WithIconAndArrows) getComponent()).setIcon(getIcon());

			update();
		});
	}

	@Override
	public WidgetPresentation getPresentation() {
		// The widget supplies its own icon presentation.
		return this;
	}

	@Override
	public Icon getIcon() {
		// A missing result becomes null, which the icon lookup receives with the pending flag.
		FindingFetchResult result = findingFetchStateService.getResult(currentResource)
			.orElse(null);
		boolean isPending = findingFetchStateService.isPending(currentResource);
		return FindingIcons.forFindingFetchStateInStatusBar(result, isPending);
	}

	@Override
	public String getTooltipText() {
		// Pending wins over any stored result: a pending fetch after an earlier failure shows the
		// pending text.
		if (findingFetchStateService.isPending(currentResource)) {
			return MessageBundles.getMessage(getClass(), "FindingsFetchStateWidget.tooltip.pending");
		}

		FindingFetchResult result = findingFetchStateService.getResult(currentResource)
			.orElse(null);
		if (result == null) {
			return MessageBundles.getMessage(getClass(), "FindingsFetchStateWidget.tooltip.hasNotBeenFetched");
		}

		return result.map(success -> MessageBundles.getMessage(getClass(), "FindingsFetchStateWidget.tooltip.successful"),
			failure -> {
				// A failure's own message is shown when present; otherwise the generic failure
				// text is used.
				if (failure.getMessage() != null) {
					return failure.getMessage();
				}

				return MessageBundles.getMessage(getClass(), "FindingsFetchStateWidget.tooltip.failure");
			});
	}

	@Override
	protected @NonNull WidgetState getWidgetState(@Nullable VirtualFile file) {
		String toolTipText = getTooltipText();
		WidgetState state = new WidgetState(toolTipText, null, true);
		// The state carries the same icon as getIcon, so both refresh paths show one icon.
		state.setIcon(getIcon());
		return state;
	}

	@Override
	protected @Nullable ListPopup createPopup(@NonNull DataContext context) {
		AnAction group = ActionManager.getInstance()
			.getAction("com.melnevo.ide.intellij.actionGroups.statusBarFindings");
		// No popup is shown when the group is absent, is not an action group, or there is no
		// current resource.
		if (!(group instanceof ActionGroup) || currentResource == null) {
			return null;
		}

		// The enriched group supplies currentResource under SELECTED_ITEM to the actions in the
		// popup.
		DefaultActionGroup enrichedGroup = ActionSystemUtils.enrichActionGroup((DefaultActionGroup) group,
			PlatformDataKeys.SELECTED_ITEM, currentResource);
		return JBPopupFactory.getInstance()
			.createActionGroupPopup(
				MessageBundles.getMessage(getClass(), "FindingsFetchStateWidget.findingsActionGroupPopup.name"),
				enrichedGroup, context, JBPopupFactory.ActionSelectionAid.SPEEDSEARCH, false);
	}

	@Override
	protected @NonNull StatusBarWidget createInstance(@NonNull Project project) {
		// Each call builds a fresh widget bound to the given project.
		return new FindingsFetchStateWidget(project);
	}

	@Override
	public @NonNull String ID() {
		return "com.melnevo.ide.intellij.statusBarWidgetFactory.findingsFetchState";
	}

	@Override
	public @Nullable Consumer<MouseEvent> getClickConsumer() {
		// we use a popup, so no consumer
		return null;
	}
}
