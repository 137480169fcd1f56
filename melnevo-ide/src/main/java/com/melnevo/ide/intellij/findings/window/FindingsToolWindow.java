/*
 * Builds and drives the findings tool window. The constructor assembles the tree table panel,
 * toolbar, gear menu, popup and double-click handlers, registers listeners and starts a polling
 * timer. Each timer tick queues a check of which file the focused editor or tool window shows;
 * when follow-selection is on and that file changed, the window switches to it and starts a fetch
 * task. Fetch-state callbacks, preference changes and refresh requests all mutate the shared
 * FindingsUiModel through applyTreeChange, which rebuilds the tree only on a real change and keeps
 * the user's selection across rebuilds. Disposing the content stops the timer and undoes the
 * listener registrations.
 */
package com.melnevo.ide.intellij.findings.window;

import com.intellij.ide.AutoScrollToSourceOptionProvider;
import com.intellij.ide.CommonActionsManager;
import com.intellij.ide.DataManager;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.AutoScrollToSourceHandler;
import com.intellij.ui.PopupHandler;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.ui.TimerUtil;
import com.intellij.util.ui.tree.TreeUtil;
import com.melnevo.ide.commons.findings.FindingsFetchFailure;
import com.melnevo.ide.commons.findings.FindingsFetchSuccess;
import com.melnevo.ide.commons.findings.services.IFindingFetchStateService;
import com.melnevo.ide.commons.findings.services.IFindingsListener;
import com.melnevo.ide.commons.findings.tasks.FetchFindingsTask;
import com.melnevo.ide.commons.findings.ui.FindingsUiModel;
import com.melnevo.ide.commons.findings.ui.IFindingsTreeNode;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.intellij.UiPreferences;
import com.melnevo.ide.intellij.findings.FetchSupport;
import com.melnevo.ide.intellij.findings.actions.RefreshFindingsAction;
import com.melnevo.ide.intellij.model.ResourceReferences;
import com.melnevo.ide.intellij.plugin.IntellijServiceRegistry;
import com.melnevo.ide.intellij.util.ui.DoubleClickOpenHandler;
import com.melnevo.ide.intellij.util.ui.MessageBundles;
import com.melnevo.ide.intellij.util.ui.OptionProviderAutoScrollToSourceHandler;
import com.melnevo.ide.intellij.util.ui.TreeTableViewExpander;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.guieffect.qual.SafeEffect;
import org.checkerframework.checker.guieffect.qual.UIType;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Manages the Melnevo "Findings" tool window.
 * <p>
 * The currently focussed file is polled periodically and, if it changed and "follow selection" is active, a findings
 * fetch request for it is started.
 */
@UIType
public class FindingsToolWindow implements AutoScrollToSourceOptionProvider, DataProvider, PropertyChangeListener,
		Disposable, IFindingsListener, RefreshFindingsAction.IRefreshFindingsListener {

	private static final Logger LOGGER = LogManager.getLogger(FindingsToolWindow.class);

	private final Project project;
	private final IServiceRegistry serviceRegistry;
	private final ITaskExecutor taskExecutor;
	private final IFindingFetchStateService findingStateService;
	private final UiPreferences uiPreferences;
	private final FindingsTreeTablePanel panel;
	private final FindingsTruncationBanner truncationBanner;

	/**
	 * Timer delay in milliseconds, so focus is sampled about ten times per second.
	 */
	private static final int POLLING_INTERVAL = 100;
	private final MessageBusConnection messageBusConnection;
	/**
	 * Last file the window followed; each tick compares the focused file against it, and getData
	 * hands it out as the VIRTUAL_FILE.
	 */
	private @Nullable VirtualFile currentlySelectedFile;
	/**
	 * Derived from currentlySelectedFile and null when that file has no resource mapping; null
	 * blocks every fetch path below.
	 */
	private @Nullable ResourceReference currentlySelectedResource;
	/**
	 * The tree shows only what this model holds, so every state change goes through it and is then
	 * rendered by updateView.
	 */
	private final FindingsUiModel model = new FindingsUiModel();
	private final Timer timer;
	/**
	 * The handler asks this class's isAutoScrollMode, so single-click navigation follows the
	 * UiPreferences flag.
	 */
	private final AutoScrollToSourceHandler autoScrollToSourceHandler = new OptionProviderAutoScrollToSourceHandler(
			this);

	public FindingsToolWindow(Project project, ToolWindow toolWindow) {
		this.project = Objects.requireNonNull(project);
		Objects.requireNonNull(toolWindow);
		this.serviceRegistry = IntellijServiceRegistry.forProjectScope(project);
		this.taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
		this.findingStateService = serviceRegistry.getService(IFindingFetchStateService.class);
		this.uiPreferences = project.getService(UiPreferences.class);
		// Kept so dispose can disconnect the refresh-topic subscription made below.
		this.messageBusConnection = project.getMessageBus().connect();
		// The truncation banner's action re-fetches the current resource through
		// fetchAllFindingsForCurrentSelection.
		this.truncationBanner = new FindingsTruncationBanner(this::fetchAllFindingsForCurrentSelection);

		this.panel = new FindingsTreeTablePanel(project, toolWindow.getTitle(), truncationBanner);
		// The model is still empty here, so updateView shows the empty text and restoreSelection
		// returns early on the empty selection.
		initializeEmptyText();
		updateView();

		/*
		 * Toolbar.
		 */
		ActionToolbar toolbar = createToolbar();
		// Toolbar actions take their data context from the panel.
		toolbar.setTargetComponent(panel);
		panel.setToolbar(toolbar.getComponent());

		/*
		 * Gear in the tool window title bar.
		 */
		toolWindow.setAdditionalGearActions(createGearActions());

		/*
		 * Popup menu and main action.
		 */
		PopupHandler.installPopupMenu(panel.getTreeTable(), "com.melnevo.ide.intellij.actionGroups.melnevoResults",
				"popup@FindingsToolWindow");
		// Double-click uses the same action group as the context menu.
		DoubleClickOpenHandler.installDoubleClickMenu(panel.getTreeTable(),
				"com.melnevo.ide.intellij.actionGroups.melnevoResults", "popup@FindingsToolWindow");
		autoScrollToSourceHandler.install(panel.getTreeTable());

		/*
		 * Register everything.
		 */
		Content content = ContentFactory.getInstance().createContent(panel, toolWindow.getTitle(), false);
		toolWindow.getContentManager().addContent(content);
		// Closing the content disposes this window, and the panel, registered as its child on the
		// next line, is disposed with it.
		Disposer.register(content, this);
		Disposer.register(this, panel);

		// These registrations are undone one by one in dispose.
		uiPreferences.addPropertyChangeListener(this);
		findingStateService.addListener(this);
		messageBusConnection.subscribe(RefreshFindingsAction.REFRESH_FINDINGS_TOPIC, this);

		// Poll the currently selected file
		timer = TimerUtil.createNamedTimer(this.getClass().getName(), POLLING_INTERVAL,
				actionEvent -> onTimerTriggered());
		// Runs until dispose stops it; without that stop the polling would outlive the window.
		timer.start();
	}

	@Override
	public void dispose() {
		timer.stop();
		messageBusConnection.disconnect();
		findingStateService.removeListener(this);
		uiPreferences.removePropertyChangeListener(this);
	}

	private ActionToolbar createToolbar() {
		ActionManager actionManager = ActionManager.getInstance();
		DefaultActionGroup actionGroup = new DefaultActionGroup();
		// Fetching actions come first, then expand and collapse; the expander adapts the tree
		// table to the shared expand/collapse actions.
		actionGroup.add(actionManager.getAction("com.melnevo.ide.intellij.actionGroups.findingsFetching"));
		actionGroup.addSeparator();
		TreeTableViewExpander expander = new TreeTableViewExpander(panel.getTreeTable());
		actionGroup.addAction(CommonActionsManager.getInstance().createExpandAllAction(expander, panel));
		actionGroup.addAction(CommonActionsManager.getInstance().createCollapseAllAction(expander, panel));
		// The last argument false makes the toolbar vertical.
		return actionManager.createActionToolbar("FindingsToolWindow", actionGroup, false);
	}

	private ActionGroup createGearActions() {
		ActionManager actionManager = ActionManager.getInstance();
		// The true flag makes each group appear as a popup submenu inside the gear menu.
		DefaultActionGroup behaviorMenu = new DefaultActionGroup(
				MessageBundles.getMessage(FindingsToolWindow.class, "FindingsToolWindow.behaviorMenu.text"), true);
		behaviorMenu.add(actionManager.getAction("com.melnevo.ide.intellij.actions.NavigateWithSingleClick"));
		behaviorMenu.add(actionManager.getAction("com.melnevo.ide.intellij.actions.FollowSelection"));

		DefaultActionGroup appearanceMenu = new DefaultActionGroup(
				MessageBundles.getMessage(FindingsToolWindow.class, "FindingsToolWindow.appearanceMenu.text"), true);
		appearanceMenu.add(actionManager.getAction("com.melnevo.ide.intellij.actions.DetailedFileIcons"));
		// The panel contributes its own appearance toggles next to the detailed-icons action.
		panel.addAppearanceActions(appearanceMenu);

		DefaultActionGroup gearActions = new DefaultActionGroup();
		gearActions.add(behaviorMenu);
		gearActions.add(appearanceMenu);
		return gearActions;
	}

	@Override
	public boolean isAutoScrollMode() {
		// Auto-scroll mode is the single-click navigation preference, so toggling it in the
		// handler writes straight back to UiPreferences.
		return uiPreferences.isFindingsWindowNavigateWithSingleClick();
	}

	@Override
	public void setAutoScrollMode(boolean autoScrollMode) {
		uiPreferences.setFindingsWindowNavigateWithSingleClick(autoScrollMode);
	}

	@Override
	@SafeEffect
	public @Nullable Object getData(@NonNull String dataId) {
		// Only VIRTUAL_FILE is answered, and with null before any file has been followed; every
		// other key yields null.
		if (CommonDataKeys.VIRTUAL_FILE.is(dataId)) {
			return currentlySelectedFile;
		}
		return null;
	}

	/**
	 * Stores the currently selected file while mirroring its logical {@link ResourceReference}.
	 */
	private void setCurrentlySelectedFile(VirtualFile selectedFile) {
		this.currentlySelectedFile = selectedFile;
		// The model is told the new resource even when it is null, and the tree is rebuilt only if
		// it reports a change.
		this.currentlySelectedResource = ResourceReferences.fromVirtualFile(currentlySelectedFile).orElse(null);
		applyTreeChange(() -> model.useSelectedResource(currentlySelectedResource),
				"Updating Findings tool window: selected resource changed to {}", currentlySelectedResource);
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Turning follow-selection on uses the INDIRECT cause, so a fetch starts only if focus is
		// now on a file other than the one last followed; turning it off stops at the first gate.
		switch (event.getPropertyName()) {
			case "followSelectedResource" ->
					tryFetchFindingsForUserSelectedFile(ENotificationCause.INDIRECT);
			case "automaticPreCommitAnalysisEnabled" -> {
				// A DIRECT fetch with the pre-commit flag saves the open document first and forces
				// the fetch, even for an unchanged selection.
				if (uiPreferences.isAutomaticPreCommitAnalysisEnabled() && currentlySelectedResource != null) {
					// Only re-fetch if pre-commit analysis got enabled.
					fetchFindingsForCurrentlySelectedResource(ENotificationCause.DIRECT, true);
				}
			}
			default -> {
				// Other properties don't affect the fetched findings.
			}
		}
	}

	private void onTimerTriggered() {
		// Each tick queues one INDIRECT check, which does nothing unless follow-selection is on
		// and focus moved to another file.
		ApplicationManager.getApplication().invokeLater(
				() -> tryFetchFindingsForUserSelectedFile(ENotificationCause.INDIRECT));
	}

	@Override
	public void refreshFindings() {
		LOGGER.traceEntry();
		// Clearing first removes stale results; the DIRECT cause then forces a fetch even when the
		// selected file is unchanged.
		clearFindingsForCurrentlySelectedResource();
		tryFetchFindingsForUserSelectedFile(ENotificationCause.DIRECT);
		LOGGER.traceExit();
	}

	@Override
	@SafeEffect
	public void onFindingsFetchStarted(ResourceReference fetchResource) {
		LOGGER.traceEntry(null, fetchResource);
		// These callbacks are @SafeEffect, so they are not assumed to run on the UI thread; the
		// model and tree are changed only inside the posted invokeLater task.
		ApplicationManager.getApplication().invokeLater(() ->
				applyTreeChange(() -> model.onFetchStarted(fetchResource),
						"Updating Findings tool window for {}: fetch started", fetchResource));
		LOGGER.traceExit();
	}

	@Override
	@SafeEffect
	public void onFindingsFetchSucceeded(ResourceReference fetchResource, FindingsFetchSuccess fetchResult) {
		LOGGER.traceEntry(null, fetchResource, fetchResult);
		ApplicationManager.getApplication().invokeLater(() ->
				applyTreeChange(() -> model.onFetchSucceeded(fetchResource, fetchResult),
						"Updating Findings tool window for {}: fetch succeeded", fetchResource));
		LOGGER.traceExit();
	}

	@Override
	@SafeEffect
	public void onFindingsFetchFailed(ResourceReference fetchResource, FindingsFetchFailure fetchResult) {
		LOGGER.traceEntry(null, fetchResource, fetchResult);
		ApplicationManager.getApplication().invokeLater(() ->
				applyTreeChange(() -> model.onFetchFailed(fetchResource, fetchResult),
						"Updating Findings tool window for {}: fetch failed", fetchResource));
		LOGGER.traceExit();
	}

	/**
	 * Starts a new finding fetch request for the currently selected file.
	 * <p>
	 * For indirect causes, this method only invokes the fetch request if the "follow selection" toggle is active and
	 * the selected file has changed.
	 */
	private void tryFetchFindingsForUserSelectedFile(ENotificationCause causeForFindingsFetch) {
		// First gate: an INDIRECT cause needs follow-selection on; DIRECT always passes.
		boolean shouldUpdateDueToSetting = causeForFindingsFetch != ENotificationCause.INDIRECT ||
				uiPreferences.isFollowSelectedResource();
		if (!shouldUpdateDueToSetting) {
			return;
		}

		Optional<VirtualFile> selection = getCurrentlySelectedFile(project);
		// Second gate: INDIRECT also needs a focused file that differs from the one last followed.
		// A refresh with no focused file passes and re-fetches the file already held.
		boolean shouldUpdateDueToNewSelection =
				causeForFindingsFetch != ENotificationCause.INDIRECT ||
						(!selection.isEmpty() && !Objects.equals(selection.get(), currentlySelectedFile));
		if (!shouldUpdateDueToNewSelection) {
			return;
		}

		// Only a present, different file replaces the current one; an empty selection keeps the
		// previous file.
		if (selection.isPresent() && !Objects.equals(selection.get(), currentlySelectedFile)) {
			setCurrentlySelectedFile(selection.get());
		}
		// Reached when the followed file maps to no resource, including a DIRECT refresh before
		// any file was followed.
		if (currentlySelectedResource == null) {
			// Resource could not be identified; reset the tool window state instead of silently keeping stale data.
			clearFindingsForCurrentlySelectedResource();
			return;
		}

		fetchFindingsForCurrentlySelectedResource(causeForFindingsFetch, uiPreferences.isAutomaticPreCommitAnalysisEnabled());
	}

	/**
	 * Checks whether the user is looking at a {@link VirtualFile} and returns that file, if so. Returns {@link
	 * Optional#empty()} if the user is not looking at a file.
	 */
	private static Optional<VirtualFile> getCurrentlySelectedFile(Project project) {
		// Determine direct focus path
		Component focussedComponent = IdeFocusManager.getInstance(project).getFocusOwner();
		// No focus owner, for example while the IDE is in the background, yields empty, so polling
		// keeps the current file.
		if (focussedComponent == null) {
			return Optional.empty();
		}
		DataContext dataContext = DataManager.getInstance().getDataContext(focussedComponent);
		Project focussedProject = CommonDataKeys.PROJECT.getData(dataContext);
		// project.equals(null) is false, so a context without a project returns here before
		// isDisposed is reached; focus in another project's frame returns here too.
		if (!project.equals(focussedProject) || focussedProject.isDisposed()) {
			return Optional.empty();
		}

		/*
		 * Gather context
		 */

		// Get enclosing editor
		Optional<Editor> enclosingEditor = getEnclosingEditor(focussedProject, focussedComponent);

		// Get enclosing tool window
		Optional<ToolWindow> enclosingToolWindow = getEnclosingToolWindow(focussedProject, focussedComponent);

		/*
		 * Fail fast for unsupported cases.
		 */

		// We don't want to change the selection if the user is currently looking at a non-supported editor or tool
		// window
		if (!FetchSupport.isEditorSupported(enclosingEditor.orElse(null)) &&
				!FetchSupport.isToolWindowSupported(enclosingToolWindow.orElse(null))) {
			// The selection is kept unless focus is in a supported editor or a supported tool
			// window; one of the two is enough.
			return Optional.empty();
		}

		/*
		 * Return file.
		 */
		return Optional.ofNullable(ReadAction.compute(() -> CommonDataKeys.VIRTUAL_FILE.getData(dataContext)));
	}

	/**
	 * Returns the anchestor component which is an editor, if focus is somewhere inside an editor.
	 */
	private static Optional<Editor> getEnclosingEditor(Project project, Component component) {
		// Only the selected text editor is checked, so focus inside any other editor yields empty.
		Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
		if (editor == null || !SwingUtilities.isDescendingFrom(component, editor.getComponent())) {
			return Optional.empty();
		}
		return Optional.of(editor);
	}

	/**
	 * Walks through all known tool windows and returns the one which contains the currently focussed component.
	 */
	private static Optional<ToolWindow> getEnclosingToolWindow(Project project, Component component) {
		ToolWindowManager toolWindowManager = ToolWindowManager.getInstance(project);
		// The first tool window whose component contains the focused component wins, in the order
		// getToolWindowIds returns.
		for (String toolWindowId : toolWindowManager.getToolWindowIds()) {
			ToolWindow toolWindow = toolWindowManager.getToolWindow(toolWindowId);
			if (toolWindow != null && SwingUtilities.isDescendingFrom(component, toolWindow.getComponent())) {
				return Optional.of(toolWindow);
			}
		}
		return Optional.empty();
	}

	/**
	 * Starts an actual asynchronous fetch request for the given file.
	 */
	private void fetchFindingsForCurrentlySelectedResource(ENotificationCause causeForFindingsFetch,
														   boolean usePreCommitBranch) {
		// A DIRECT cause gets a forced task and INDIRECT the plain createFetchTask variant; both
		// request just the one current resource.
		if (causeForFindingsFetch == ENotificationCause.DIRECT) {
			// In case of user interaction, always re-fetch the selected file.
			if (usePreCommitBranch && currentlySelectedFile != null) {
				// With the pre-commit flag, the editor's unsaved text is written to the file
				// before the fetch task is queued.
				saveDocument(currentlySelectedFile);
			}
			taskExecutor.execute(FetchFindingsTask
					.createForceFetchTask(serviceRegistry, causeForFindingsFetch,
							Collections.singleton(currentlySelectedResource), usePreCommitBranch));
		} else {
			taskExecutor.execute(FetchFindingsTask
					.createFetchTask(serviceRegistry, causeForFindingsFetch,
							Collections.singleton(currentlySelectedResource), usePreCommitBranch));
		}
	}

	private static void saveDocument(VirtualFile file) {
		FileDocumentManager documentManager = FileDocumentManager.getInstance();
		// Null when no document is loaded for the file, in which case nothing is saved.
		Document document = documentManager.getCachedDocument(file);
		if (document != null) {
			documentManager.saveDocument(document);
		}
	}

	/**
	 * Called from the truncation banner; without a resource there is nothing to fetch.
	 */
	private void fetchAllFindingsForCurrentSelection() {
		if (currentlySelectedResource == null) {
			return;
		}

		clearFindingsForCurrentlySelectedResource();
		// Unlike the regular forced fetch, this call passes the extra Integer.MAX_VALUE argument.
		taskExecutor.execute(FetchFindingsTask
				.createForceFetchTask(serviceRegistry, ENotificationCause.DIRECT,
						Collections.singleton(currentlySelectedResource), uiPreferences.isAutomaticPreCommitAnalysisEnabled(),
						Integer.MAX_VALUE));
	}

	private void clearFindingsForCurrentlySelectedResource() {
		// clearFetches reports whether anything was removed, so an already empty model causes no
		// rebuild.
		applyTreeChange(model::clearFetches, "Updating Findings tool window: clearing fetches");
	}

	private void applyTreeChange(BooleanSupplier mutation, String logMessage, Object... logArguments) {
		// The supplier both mutates the model and returns whether it changed; false skips logging
		// and the tree rebuild.
		if (!mutation.getAsBoolean()) {
			return;
		}
		LOGGER.debug(logMessage, logArguments);
		updateView();
	}

	private void updateView() {
		// Selection is captured before the rebuild, because FindingsTreeUpdater rewrites the nodes
		// under the root, and is restored last.
		Set<Object> selectedIdentities = selectedIdentities();
		FindingsTreeUpdater.update(model, panel.getRootNode());
		truncationBanner.update(model.isAnyFetchTruncated());
		panel.reload();
		// The busy indicator is shown while any fetch is pending in the model.
		panel.setPaintBusy(model.isAnyFetchPending());
		if (uiPreferences.isFindingsWindowAutoExpanded()) {
			TreeUtil.expandAll(panel.getTreeTable().getTree());
		}
		restoreSelection(selectedIdentities);
	}

	private Set<Object> selectedIdentities() {
		List<?> selectedNodes = panel.getTreeTable().getSelection();
		// Each selected node is mapped to a stable identity instead of being kept as a node
		// reference.
		return selectedNodes.stream()
				.map(node -> selectionIdentity(((DefaultMutableTreeNode) node).getUserObject()))
				.collect(Collectors.toSet());
	}

	private void restoreSelection(Set<Object> selectedIdentities) {
		if (selectedIdentities.isEmpty()) {
			return;
		}
		// Walks every node depth-first and selects each one whose identity matches, so several
		// matching nodes can all end up selected.
		for (TreeNode node : Collections.list(panel.getRootNode().depthFirstEnumeration())) {
			var treeNode = (DefaultMutableTreeNode) node;
			if (selectedIdentities.contains(selectionIdentity(treeNode.getUserObject()))) {
				panel.getTreeTable().addSelection(treeNode);
			}
		}
	}

	private static Object selectionIdentity(Object userObject) {
		// Findings tree nodes are identified by their local resource, so a file recreated by the
		// rebuild stays selected; other user objects are matched by equals.
		if (userObject instanceof IFindingsTreeNode findingsNode) {
			return findingsNode.localResource();
		}
		return userObject;
	}

	private void initializeEmptyText() {
		panel.getTreeTable().getEmptyText().setText(MessageBundles.getMessage(
				FindingsToolWindow.class, "FindingsToolWindow.emptyText.noResourceSelected"));
	}

}
