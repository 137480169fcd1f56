/*
 * Shows the analysis findings for the file currently selected in the project as a tree table, with
 * findings grouped under their remote resource. A fetch starts from a forced refresh, a cache
 * invalidation, a change to the pre-commit preference, or a 100 ms timer that notices the
 * selection has changed while follow-selection is enabled. Each fetch records its resource as in
 * flight and runs a background task. The findings cache then calls back, and only results for that
 * in-flight resource are applied on the UI thread. The busy indicator stays on from the start of a
 * fetch until the tree is rebuilt or the task reports an error.
 */
package com.melnevo.ide.intellij.findings.window;

import com.intellij.ide.CommonActionsManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.ui.TimerUtil;
import com.intellij.util.ui.tree.TreeUtil;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.services.IFindingsCacheService;
import com.melnevo.ide.commons.findings.services.IFindingsListener;
import com.melnevo.ide.commons.findings.tasks.FetchFindingsTask;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.services.INotificationService.ECause;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.commons.precommit.PreCommitUtils;
import com.melnevo.ide.intellij.IntelliJVersionCompatibilityUtils;
import com.melnevo.ide.intellij.actions.StatusAction;
import com.melnevo.ide.intellij.findings.actions.RefreshFindingsAction;
import com.melnevo.ide.intellij.model.ResourceReferences;
import com.melnevo.ide.intellij.plugin.IntellijServiceRegistry;
import com.melnevo.ide.intellij.plugin.util.TasksCallbacks;
import com.melnevo.ide.intellij.util.SelectionUtils;
import com.melnevo.ide.intellij.util.ui.DoubleClickOpenHandler;
import com.melnevo.ide.intellij.util.ui.TreeColumnToolWindowBase;
import com.melnevo.ide.intellij.util.ui.TreeTableViewExpander;

import java.beans.PropertyChangeEvent;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Timer;
import javax.swing.tree.DefaultMutableTreeNode;

import org.checkerframework.checker.guieffect.qual.SafeEffect;
import org.checkerframework.checker.guieffect.qual.UIType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Melnevo analysis findings tool window.
 */
@UIType
public class FindingsToolWindow extends TreeColumnToolWindowBase
		implements IFindingsListener, RefreshFindingsAction.IRefreshFindingsListener, DataProvider {

	/** Preferred polling interval. */
	private static final int POLLING_INTERVAL = 100;

	/** Project context of this tool window. */
	private final Project project;

	/** Connection to the project's message bus. */
	private final MessageBusConnection messageBusConnection;

	/** Service registry. */
	private final IServiceRegistry serviceRegistry;

	/** Task executor. */
	private final ITaskExecutor taskExecutor;

	/** Findings cache service. */
	private final IFindingsCacheService findingsCache;

	/**
	 * Currently selected file for which findings should be shown or {@code null} if no file has been selected yet.
	 */
	@Nullable
	private VirtualFile currentlySelectedFile;

	/** Currently in flight resource we try to fetch findings for. */
	private ResourceReference inFlightResource;

	/** Update check timer. */
	private Timer timer;

	/** Creates a new tool window instance for the given {@link Project}. */
	public FindingsToolWindow(@NotNull Project project) {
		// Passes the key for the stored column layout and the four columns, in the order they
		// appear.
		super(project, "findingsWindowColumns", FindingsColumnInfos.TREE, FindingsColumnInfos.CATEGORY,
				FindingsColumnInfos.GROUP, FindingsColumnInfos.LINES);

		this.project = project;
		messageBusConnection = project.getMessageBus().connect();
		// All services come from the project-scoped registry, so each project's window has its own
		// executor and cache.
		serviceRegistry = IntellijServiceRegistry.forProjectScope(project);
		taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
		findingsCache = serviceRegistry.getService(IFindingsCacheService.class);
	}

	@Override
	protected void initToolWindow(@NotNull ToolWindow toolWindow) {
		super.initToolWindow(toolWindow);
		// The context menu and the double-click handler use the same action group and place, so
		// both offer the same actions.
		IntelliJVersionCompatibilityUtils.installPopupMenu(
				panel.getTreeTable(),
				"com.melnevo.ide.intellij.actionGroups.melnevoResults", "FindingsToolWindow");

		DoubleClickOpenHandler
				.installDoubleClickHandler(panel.getTreeTable(),
						"com.melnevo.ide.intellij.actionGroups.melnevoResults",
						"FindingsToolWindow");

		// Listeners are registered before the timer starts, so the first fetch the timer triggers
		// already has its callback in place.
		findingsCache.addListener(this);
		messageBusConnection.subscribe(RefreshFindingsAction.REFRESH_FINDINGS_TOPIC, this);

		// Every tick runs on the Swing event thread and costs little when nothing changed, because
		// an unchanged selection returns early.
		timer = TimerUtil.createNamedTimer(getClass().getName(), POLLING_INTERVAL, actionEvent -> checkUpdate());
		timer.start();
	}

	@Override
	public void dispose() {
		// Teardown reverses the setup in initToolWindow, so callbacks and ticks stop before the
		// base class disposes the panel.
		timer.stop();
		messageBusConnection.disconnect();
		findingsCache.removeListener(this);
		super.dispose();
	}

	@Override
	protected ActionToolbar createToolbar() {
		ActionManager actionManager = ActionManager.getInstance();
		DefaultActionGroup actionGroup = new DefaultActionGroup();
		StatusAction statusAction = new StatusAction(project);
		// Asks for the server state once, so the status icon has a value before any later update.
		statusAction.attemptUpdateServerState();
		actionGroup.add(statusAction);
		actionGroup.addSeparator();
		actionGroup.add(actionManager.getAction("com.melnevo.ide.intellij.actionGroups.findingsFetching"));
		actionGroup.addSeparator();
		TreeTableViewExpander expander = new TreeTableViewExpander(panel.getTreeTable());
		actionGroup.addAction(CommonActionsManager.getInstance().createExpandAllAction(expander, panel));
		actionGroup.addAction(CommonActionsManager.getInstance().createCollapseAllAction(expander, panel));
		// The last argument (false) makes the toolbar vertical.
		return actionManager
				.createActionToolbar(
						"FindingsToolWindow", actionGroup, false);
	}

	@Override
	@SafeEffect
	public void onUpdateFindings(ResourceReference resource, List<Finding> findings) {
		// Results for any resource other than the most recently requested one are dropped, which
		// discards answers to superseded requests.
		if (inFlightResource == null || !inFlightResource.equals(resource)) {
			return;
		}
		// Cache callbacks are marked as possibly coming from another thread, so the tree is
		// rebuilt later on the UI thread.
		ApplicationManager.getApplication().invokeLater(() -> doUpdateFindings(findings));
	}

	@Override
	@SafeEffect
	public void onInvalidateFindings(ResourceReference resource, String branch) {
		if (inFlightResource == null || !inFlightResource.equals(resource)) {
			return;
		}

		// Invalidations on a pre-commit branch are ignored while the preference says pre-commit
		// results should not be fetched.
		if (PreCommitUtils.isPreCommitBranch(branch) && !uiPreferences.isFetchPreCommitResults()) {
			// ignore pre-commit changes if we're not paying attention to pre-commit branches
			return;
		}
		// A forced fetch is needed here because the selection is unchanged, and an unforced fetch
		// would return early.
		ApplicationManager.getApplication().invokeLater(() ->
				fetchFindingsForCurrentFile(true, ECause.DIRECT));
	}

	/** Runs on the UI thread. */
	private void doUpdateFindings(List<Finding> findings) {
		// Groups findings by remote resource. Findings A1, A2 and B1 give two group nodes, holding
		// two leaves and one leaf. Group order follows the map's iteration order, not the list
		// order.
		Map<RemoteResourceReference, List<Finding>> map = findings.stream()
				.collect(Collectors.groupingBy(Finding::getRemoteResource));

		DefaultMutableTreeNode rootNode = panel.getRootNode();
		// The tree is fully replaced on each update. An empty list leaves only the root, but the
		// busy indicator is still cleared.
		rootNode.removeAllChildren();

		for (Map.Entry<RemoteResourceReference, List<Finding>> entry : map.entrySet()) {
			RemoteResourceReference remoteResource = entry.getKey();
			DefaultMutableTreeNode remoteResourceNode = new DefaultMutableTreeNode(remoteResource);
			for (Finding finding : entry.getValue()) {
				// Passing false as allowsChildren makes each finding a leaf node.
				remoteResourceNode.add(new DefaultMutableTreeNode(finding, false));
			}
			rootNode.add(remoteResourceNode);
		}

		// Reload must happen after the node structure changes so the view shows the new children
		// before expanding.
		panel.reload();
		panel.setPaintBusy(false);

		if (uiPreferences.isFindingsWindowAutoExpanded()) {
			TreeUtil.expandAll(panel.getTreeTable().getTree());
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		switch (event.getPropertyName()) {
		case "followSelectedResource":
			checkUpdate();
			break;
		case "fetchPreCommitResults":
			// Refetches the current file with the new value from the event, without rereading the
			// selection. Because forceFetch is false, the fetch task decides whether to reuse
			// cached data.
			fetchFindingsForCurrentFile(
					false,
					ECause.DIRECT, (boolean) event.getNewValue());
			break;
		default:
			super.propertyChange(event);
			break;
		}
	}

	@Override
	@SafeEffect
	@Nullable
	public Object getData(@NotNull String dataId) {
		// Exposes the selected file to actions run from this window. Any other data key gets null.
		if (CommonDataKeys.VIRTUAL_FILE.is(dataId)) {
			return currentlySelectedFile;
		}
		return null;
	}

	@Override
	public void refreshFindings() {
		fetchFindingsForCurrentFile(true, ECause.DIRECT);
	}

	/** Called to check if we need to update the panel selection. */
	private void checkUpdate() {
		// With follow-selection turned off, the timer ticks but never triggers a fetch.
		if (!uiPreferences.isFollowSelectedResource()) {
			return;
		}

		fetchFindingsForCurrentFile(false, ECause.INDIRECT);
	}

	private void fetchFindingsForCurrentFile(
			boolean forceFetch,
			ECause causeForFindingsFetch) {
		Optional<VirtualFile> selection = SelectionUtils.getCurrentlySelectedFile(project, toolWindow.getComponent());
		if (!selection.isPresent()) {
			return;
		}

		VirtualFile selectedFile = selection.get();

		// An unforced call does nothing when the selected file equals the last one, and this is
		// what keeps the 100 ms polling cheap.
		if (!forceFetch && selectedFile.equals(currentlySelectedFile)) {
			return;
		}

		// The file is recorded before it is resolved to a resource. A file with no resource
		// reference therefore becomes current, and it is not tried again until the selection
		// changes or a fetch is forced.
		currentlySelectedFile = selectedFile;
		fetchFindingsForCurrentFile(
				forceFetch, causeForFindingsFetch,
				uiPreferences.isFetchPreCommitResults());
	}

	private void fetchFindingsForCurrentFile(
			boolean forceFetch, ECause causeForFindingsFetch,
			boolean usePreCommitBranch) {
		if (currentlySelectedFile == null) {
			return;
		}

		// Files that cannot be mapped to a resource reference are skipped silently, and the tree
		// keeps its previous contents.
		ResourceReference resource = ResourceReferences.fromVirtualFile(currentlySelectedFile).orElse(null);
		if (resource == null) {
			return;
		}

		doFetchFindings(resource, forceFetch, causeForFindingsFetch, usePreCommitBranch);
	}

	private void doFetchFindings(
			ResourceReference resource, boolean forceFetch,
			ECause causeForFindingsFetch,
			boolean usePreCommitBranch) {
		// Must be set before the task runs so that the cache callback for this resource passes the
		// in-flight check.
		inFlightResource = resource;
		panel.setPaintBusy(true);
		// On success, the busy indicator is cleared by doUpdateFindings when the cache reports. On
		// error, the callback clears it on the UI thread.
		taskExecutor.execute(new FetchFindingsTask(
				serviceRegistry, inFlightResource, forceFetch, causeForFindingsFetch,
				usePreCommitBranch, TasksCallbacks.onErrorInvokeLater(error -> panel.setPaintBusy(false))));
	}
}
