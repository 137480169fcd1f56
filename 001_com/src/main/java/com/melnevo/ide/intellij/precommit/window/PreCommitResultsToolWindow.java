/*
 * Shows pre-commit analysis results as a tree: one node per target slot under the root, one node
 * per remote resource under each finished slot, and one leaf per finding update under each
 * resource. The window listens to the results store. Each start and finish event is handed to the
 * event-dispatch thread, where the slot's node is rebuilt and the busy indicator is updated. On
 * init, results already in the store are replayed through the same two callbacks before the
 * listener is registered. Expanding or collapsing everything also stores whether later results are
 * auto-expanded.
 */
package com.melnevo.ide.intellij.precommit.window;

import com.intellij.ide.CommonActionsManager;
import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.keymap.Keymap;
import com.intellij.openapi.keymap.KeymapManagerListener;
import com.intellij.openapi.keymap.KeymapUtil;
import com.intellij.openapi.keymap.ex.KeymapManagerEx;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.ui.PopupHandler;
import com.intellij.util.ui.tree.TreeUtil;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.precommit.FindingUpdate;
import com.melnevo.ide.commons.precommit.PreCommitResult;
import com.melnevo.ide.commons.precommit.TargetSlot;
import com.melnevo.ide.commons.precommit.services.IPreCommitResultsListener;
import com.melnevo.ide.commons.precommit.services.IPreCommitResultsStore;
import com.melnevo.ide.intellij.plugin.IntellijServiceRegistry;
import com.melnevo.ide.intellij.util.actionsystem.ActionSystemUtils;
import com.melnevo.ide.intellij.util.ide.DefaultTreeExpander;
import com.melnevo.ide.intellij.util.ui.DoubleClickOpenHandler;
import com.melnevo.ide.intellij.util.ui.MessageBundles;
import com.melnevo.ide.intellij.util.ui.TreeColumnToolWindowBase;

import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;

/**
 * The tool window showing all pre-commit findings.
 */
public class PreCommitResultsToolWindow extends TreeColumnToolWindowBase
		implements
		IPreCommitResultsListener,
		DefaultTreeExpander,
		KeymapManagerListener {

	private final IServiceRegistry serviceRegistry;

	/**
	 * Source of both the stored results replayed at init and the live start and finish events;
	 * this window adds itself as its listener and removes itself on dispose.
	 */
	private final IPreCommitResultsStore preCommitResultsStore;

	/**
	 * Passes the four column definitions in order, tree column first, and obtains the results
	 * store from the project-scoped registry.
	 */
	public PreCommitResultsToolWindow(@NotNull Project project) {
		super(
				project,
				"preCommitResultsWindowColumns",
				PreCommitResultsColumnInfos.TREE,
				PreCommitResultsColumnInfos.CATEGORY,
				PreCommitResultsColumnInfos.GROUP,
				PreCommitResultsColumnInfos.LINES
		);
		serviceRegistry = IntellijServiceRegistry.forProjectScope(project);
		preCommitResultsStore = serviceRegistry.getService(IPreCommitResultsStore.class);
	}

	@Override
	protected void initToolWindow(@NotNull ToolWindow toolWindow) {
		super.initToolWindow(toolWindow);

		installToolBar();

		// Context menu and double-click use the same action group and place, so both act on the
		// same actions for the selected node.
		PopupHandler.installPopupHandler(
				panel.getTreeTable(),
				"com.melnevo.ide.intellij.actionGroups.melnevoResults",
				"PreCommitResultsToolWindow"
		);

		DoubleClickOpenHandler.installDoubleClickHandler(
				panel.getTreeTable(),
				"com.melnevo.ide.intellij.actionGroups.melnevoResults",
				"PreCommitResultsToolWindow"
		);

		updateEmptyText();

		// Replays every stored slot as a start followed by a finish; both queue work with
		// invokeLater, so each slot's loading node exists before its results are added.
		for (TargetSlot slot : preCommitResultsStore.getStoredSlots()) {
			preCommitAnalysisStarted(slot);
			preCommitAnalysisFinished(slot, preCommitResultsStore.getResult(slot));
		}

		registerListeners();
	}

	/**
	 * The empty text embeds the upload action's name, a link that runs it, and its current
	 * shortcut, which is why it is rebuilt when the keymap changes.
	 */
	private void updateEmptyText() {
		AnAction action = ActionManager.getInstance()
				.getAction("com.melnevo.ide.upload-project-for-precommit-analysis");
		setEmptyText(
				MessageBundles.getMessage(PreCommitResultsToolWindow.class, "PreCommitResultsToolWindow.empty.text"),
				action.getTemplatePresentation().getText(),
				ActionSystemUtils.performing(action, DataManager.getInstance().getDataContext(panel)),
				KeymapUtil.getShortcutsText(action.getShortcutSet().getShortcuts())
		);
	}

	private void registerListeners() {
		// The window is passed as the disposable parent, so the keymap listener is dropped when
		// the window is disposed.
		KeymapManagerEx.getInstance().addKeymapManagerListener(this, this);
		preCommitResultsStore.addListener(this);
	}

	@Override
	public void dispose() {
		preCommitResultsStore.removeListener(this);
		super.dispose();
	}

	private void installToolBar() {
		ActionManager actionManager = ActionManager.getInstance();

		DefaultActionGroup actionGroup = new DefaultActionGroup();
		// The window itself serves as the tree expander, so these toolbar buttons call expandAll
		// and collapseAll below.
		actionGroup.addAction(CommonActionsManager.getInstance().createExpandAllAction(this, panel));
		actionGroup.addAction(CommonActionsManager.getInstance().createCollapseAllAction(this, panel));

		// The false argument makes the toolbar vertical.
		ActionToolbar toolbar = actionManager.createActionToolbar("PreCommitResultsToolWindow", actionGroup, false);
		panel.setToolbar(toolbar.getComponent());
	}

	@Override
	public void preCommitAnalysisStarted(TargetSlot targetSlot) {
		// Tree changes are deferred to the event-dispatch thread because store events may arrive
		// on other threads.
		ApplicationManager.getApplication().invokeLater(
				() -> doPreCommitAnalysisStarted(targetSlot)
		);
	}

	private void doPreCommitAnalysisStarted(TargetSlot targetSlot) {
		DefaultMutableTreeNode rootNode = panel.getRootNode();
		DefaultMutableTreeNode existingSlotNode = findChild(rootNode, withUserObject(targetSlot)).orElse(null);

		// Restarting a slot discards its old findings by removing the whole node; the new node is
		// appended, so the slot moves to the end.
		if (existingSlotNode != null) {
			existingSlotNode.removeFromParent();
		}

		DefaultMutableTreeNode newSlotNode = new DefaultMutableTreeNode(targetSlot);
		// Disallowing children marks the slot as loading for the renderer and for the busy check
		// in doPreCommitAnalysisFinished.
		newSlotNode.setAllowsChildren(false);
		rootNode.add(newSlotNode);
		panel.reload();
		panel.setPaintBusy(true);
	}

	@Override
	public void preCommitAnalysisFinished(TargetSlot targetSlot, PreCommitResult result) {
		// Results still loading are ignored here; the slot keeps its loading node until a
		// completed result arrives.
		if (result.isStillLoading()) {
			return;
		}

		ApplicationManager.getApplication().invokeLater(
				() -> doPreCommitAnalysisFinished(targetSlot, result.getFindingUpdates())
		);
	}

	private void doPreCommitAnalysisFinished(TargetSlot targetSlot, Collection<FindingUpdate> results) {
		DefaultMutableTreeNode rootNode = panel.getRootNode();
		DefaultMutableTreeNode slotNode = findChild(rootNode, withUserObject(targetSlot)).orElse(null);
		// A finish without a preceding start still gets a slot node, so replayed or out-of-order
		// events show results.
		if (slotNode == null) {
			slotNode = new DefaultMutableTreeNode(targetSlot);
			rootNode.add(slotNode);
		}
		// Marks the slot as finished, which ends its loading display.
		slotNode.setAllowsChildren(true);

		// Groups updates by the remote resource of the updated finding, giving one resource node
		// per distinct resource; a null resource makes the grouping throw.
		Map<RemoteResourceReference, List<FindingUpdate>> remoteResources = results.stream()
				.collect(Collectors.groupingBy(update -> update.getUpdatedFinding().getRemoteResource()));
		for (RemoteResourceReference resourceReference : remoteResources.keySet()) {
			DefaultMutableTreeNode resourceReferenceNode = new DefaultMutableTreeNode(resourceReference);
			slotNode.add(resourceReferenceNode);

			for (FindingUpdate findingUpdate : remoteResources.get(resourceReference)) {
				// Finding nodes disallow children, so they are always leaves.
				DefaultMutableTreeNode findingUpdateNode = new DefaultMutableTreeNode(findingUpdate, false);
				resourceReferenceNode.add(findingUpdateNode);
			}
		}

		panel.reload();

		// The panel stays busy while any slot is still loading; for example, with slot A finished
		// and slot B just started, B still disallows children, so busy stays on.
		panel.setPaintBusy(
				findChild(rootNode, treeNode -> !treeNode.getAllowsChildren())
						.isPresent()
		);

		// When the user last chose expand all, the finished slot and everything under it are
		// expanded.
		if (uiPreferences.isPreCommitResultsWindowAutoExpanded()) {
			expandSubtree(panel.getTreeTable().getTree(), new TreePath(new TreeNode[] { panel.getRootNode(), slotNode }));
		}
	}

	/**
	 * Searches only direct children and returns the first match in child order.
	 */
	private static Optional<DefaultMutableTreeNode> findChild(DefaultMutableTreeNode parent, Predicate<DefaultMutableTreeNode> predicate) {
		Enumeration children = parent.children();
		while (children.hasMoreElements()) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) children.nextElement();
			if (predicate.test(child)) {
				return Optional.of(child);
			}
		}
		return Optional.empty();
	}

	/**
	 * Matches on equals of the user object, so a new but equal TargetSlot finds the existing node.
	 */
	private static <T> Predicate<DefaultMutableTreeNode> withUserObject(T userObject) {
		return (node) -> Objects.equals(node.getUserObject(), userObject);
	}

	/**
	 * Expands the given path, then recurses into each child depth-first; leaf paths are passed
	 * too, and expanding them has no effect.
	 */
	private static void expandSubtree(@NotNull JTree tree, @NotNull TreePath path) {
		tree.expandPath(path);
		TreeNode node = (TreeNode) path.getLastPathComponent();
		Enumeration children = node.children();
		while (children.hasMoreElements()) {
			expandSubtree(tree, path.pathByAddingChild(children.nextElement()));
		}
	}

	/**
	 * Besides expanding, remembers the choice so later results are expanded automatically;
	 * collapseAll clears it.
	 */
	@Override
	public void expandAll() {
		TreeUtil.expandAll(panel.getTreeTable().getTree());
		uiPreferences.setPreCommitResultsWindowAutoExpanded(true);
	}

	@Override
	public void collapseAll() {
		TreeUtil.collapseAll(panel.getTreeTable().getTree(), 0);
		uiPreferences.setPreCommitResultsWindowAutoExpanded(false);
	}

	@Override
	public void activeKeymapChanged(Keymap keymap) {
		updateEmptyText();
	}

}
