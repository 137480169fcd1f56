/*
 * Shows in the status bar the findings fetch state of the resource behind the selected text
 * editor. The widget follows a single current resource. handleFileChange unregisters it from the
 * fetch-state service for the old resource, maps the new file to a resource, reads its state and
 * registers for that one. Each listener callback rereads the state from the service and queues an
 * icon and text refresh on the UI thread. The popup offers a configured action group, and each of
 * its actions sees the current resource as the selected item.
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
import com.melnevo.ide.commons.findings.EFindingFetchError;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.FindingFetchState;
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
import java.util.List;

import javax.swing.Icon;

import org.checkerframework.checker.guieffect.qual.SafeEffect;
import org.checkerframework.checker.guieffect.qual.UIType;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The StatusBarWidget which displays the current {@link FindingFetchState} for the findings.
 */
@UIType
public class FindingsFetchStateWidget extends EditorBasedStatusBarPopup implements StatusBarWidget.IconPresentation, IFindingsListener {

	/**
	 * Project-scoped service that holds fetch states and listener registrations.
	 */
	private final IFindingFetchStateService findingFetchStateService;
	/**
	 * Last state read from the service. It is null when the editor shows no file that maps to a
	 * resource, a case the tooltip and icon handle separately.
	 */
	private @Nullable
	FindingFetchState state = null;
	/**
	 * Resource this widget is registered on as a listener, and the one passed to the popup
	 * actions.
	 */
	private @Nullable
	ResourceReference currentResource = null;

	/**
	 * The constructor looks for a selected editor only once the project is initialized. Otherwise
	 * state and resource stay null until handleFileChange is called.
	 */
	protected FindingsFetchStateWidget(@NonNull Project project) {
		super(project, false);
		IServiceRegistry serviceRegistry = IntellijServiceRegistry.forProjectScope(project);
		findingFetchStateService = serviceRegistry.getService(IFindingFetchStateService.class);
		if (project.isInitialized()) {
			Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
			if (editor != null) {
				Document currentDoc = editor.getDocument();
				VirtualFile currentFile = FileDocumentManager.getInstance().getFile(currentDoc);
				handleFileChange(currentFile);
			}
		}
	}

	public void handleFileChange(VirtualFile file) {
		// Unregistering before currentResource is overwritten stops the widget from still
		// listening to the previous file. On the first call currentResource may still be null.
		findingFetchStateService.removeListener(currentResource, this);
		currentResource = ResourceReferences.fromVirtualFile(file).orElse(null);
		if (currentResource != null) {
			state = findingFetchStateService.getFindingState(currentResource);
			findingFetchStateService.addListener(currentResource, this);
		} else {
			// The state is cleared so the tooltip reads "No resource opened in Editor" instead of
			// keeping the previous file's state.
			state = null;
		}
	}

	@Override
	public void dispose() {
		// Drops the listener registration so the service no longer holds this widget after
		// disposal.
		findingFetchStateService.removeListener(currentResource, this);
		super.dispose();
	}

	@SafeEffect
	@Override
	public void onFindingsFetchStarted(ResourceReference resource) {
		// The state is taken from the service for the reported resource rather than built from the
		// callback arguments. The three callbacks below do the same.
		this.state = findingFetchStateService.getFindingState(resource);
		updateWidget();
	}

	@SafeEffect
	@Override
	public void onFindingsFetchSucceeded(ResourceReference resource, List<Finding> findings) {
		this.state = findingFetchStateService.getFindingState(resource);
		updateWidget();
	}

	@SafeEffect
	@Override
	public void onFindingsFetchFailed(ResourceReference resource, EFindingFetchError error, @Nullable String errorMessage) {
		this.state = findingFetchStateService.getFindingState(resource);
		updateWidget();
	}

	@SafeEffect
	@Override
	public void onFindingsFetchOutdated(ResourceReference resource) {
		this.state = findingFetchStateService.getFindingState(resource);
		updateWidget();
	}

	@SafeEffect
	private void updateWidget() {
		// Callbacks may run on any thread, so the Swing changes are queued with invokeLater. The
		// cast requires the component to be a TextPanel.WithIconAndArrows.
		ApplicationManager.getApplication().invokeLater(() -> {
			((TextPanel.WithIconAndArrows) getComponent()).setIcon(getIcon());
			update();
		});
	}

	@Override
	public StatusBarWidget.WidgetPresentation getPresentation() {
		return this;
	}

	@Override
	public Icon getIcon() {
		// A null state shows the same icon as a resource whose findings have not yet been fetched.
		return state == null ? FindingIcons.forFindingFetchState(FindingFetchState.notYetFetched()) : FindingIcons.forFindingFetchState(state);
	}

	@Override
	public String getTooltipText() {
		// Checks run in order and the first match wins. A failure with no message reads "Unknown
		// error", and a state that matches none of the checks throws IllegalArgumentException.
		if (state == null) {
			return "No resource opened in Editor";
		}
		if (state.hasNotBeenFetched()) {
			return "Not yet fetched";
		}
		if (state.isPending()) {
			return "Pending";
		}
		if (state.isSuccessful()) {
			return "Successful";
		}
		if (state.isFailure()) {
			String message = state.getErrorMessage();
			return message != null ? message : "Unknown error";
		}
		if (state.isOutdated()) {
			return "Outdated";
		}
		throw new IllegalArgumentException("Unknown state: " + state.toString());
	}

	@Override
	protected WidgetState getWidgetState(@Nullable VirtualFile virtualFile) {
		// The file argument is not used. Tooltip and icon come from the field state, which the
		// local named state shadows.
		String toolTipText = getTooltipText();
		WidgetState state = new WidgetState(toolTipText, null, true);
		state.setIcon(getIcon());
		return state;
	}

	@Override
	protected @Nullable
	ListPopup createPopup(DataContext dataContext) {
		// If the id is unregistered or names a plain action rather than a group, null is returned
		// and no popup opens.
		AnAction group = ActionManager.getInstance().getAction("com.melnevo.ide.intellij.actionGroups.statusBarFindings");
		if (group instanceof ActionGroup) {
			DefaultActionGroup enrichedGroup = enrichActionGroup((ActionGroup) group);
			return JBPopupFactory.getInstance()
					.createActionGroupPopup(
							MessageBundles.getMessage(getClass(), "FindingsFetchStateWidget.findingsActionGroupPopup" +
									".name"), enrichedGroup, dataContext, JBPopupFactory.ActionSelectionAid.SPEEDSEARCH,
							false);
		}
		return null;
	}

	@SuppressWarnings("UnstableApiUsage")
	private DefaultActionGroup enrichActionGroup(ActionGroup group) {
		// Children are copied into a fresh popup group so each one can be wrapped without altering
		// the registered group.
		DefaultActionGroup enrichedGroup = new DefaultActionGroup("", true);
		for (AnAction action : group.getChildren(null)) {
			// Each wrapped action sees currentResource under SELECTED_ITEM, which is null when no
			// resource is open.
			enrichedGroup.add(ActionSystemUtils.enrichDataContext(
					action,
					PlatformDataKeys.SELECTED_ITEM,
					currentResource), ActionManager.getInstance());
		}
		return enrichedGroup;
	}

	@Override
	protected StatusBarWidget createInstance(@NonNull Project project) {
		// Builds a fresh widget, which reads the project's selected editor in its constructor like
		// any new one.
		return new FindingsFetchStateWidget(project);
	}

	@Override
	public String ID() {
		// Same id that the factory reports from getId.
		return FindingsFetchStateWidgetFactory.WIDGET_ID;
	}

	@Override
	public @Nullable Consumer<MouseEvent> getClickConsumer() {
		return null;
	}
}
