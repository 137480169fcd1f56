package com.melnevo.ide.intellij.util.ui;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.actionSystem.ex.ActionUtil;
import com.intellij.ui.DoubleClickListener;
import com.intellij.ui.treeStructure.treetable.TreeTable;
import com.melnevo.ide.intellij.CompatibilityMethods;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Objects;

import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Helper to perform an action from an {@link ActionGroup} when the user
 * double-clicks at a given component.
 */
public class DoubleClickOpenHandler extends DoubleClickListener {

	/** ID of the registered action to execute on double-click. */
	private final String actionId;

	/**
	 * Place in which the action is executed.
	 *
	 * @see com.intellij.openapi.actionSystem.ActionPlaces
	 */
	private final String place;

	private DoubleClickOpenHandler(String actionId, String place) {
		this.actionId = Objects.requireNonNull(actionId);
		this.place = Objects.requireNonNull(place);
	}

	public static void installDoubleClickMenu(Component component, String actionId, String place) {
		new DoubleClickOpenHandler(actionId, place).installOn(component);
	}

	@Override
	protected boolean onDoubleClick(@NonNull MouseEvent event) {
		// If the tree toggles a node on this double-click, running the action as well would do two
		// things at once.
		if (needToSuppressAction(event)) {
			return false;
		}
		AnAction action = ActionManager.getInstance().getAction(actionId);
		// An unknown action id does nothing and reports the click as unhandled.
		if (action == null) {
			return false;
		}
		return handle(event, action, true);
	}

	/**
	 * Handles the double-click on the action.
	 *
	 * @param topLevel whether the action is the registered top-level action; popup
	 *                 groups are only handled at the top level.
	 * @return true, if the action was performed; false otherwise.
	 */
	private boolean handle(MouseEvent event, AnAction action, boolean topLevel) {
		if (action instanceof ActionGroup) {
			// Groups are expected to be DefaultActionGroup instances, because the cast fails for
			// other ActionGroup types.
			return handleActionGroup(event, (DefaultActionGroup) action, topLevel);
		} else if (action instanceof Separator) {
			return false;
		} else {
			return handleSingleAction(event, action);
		}
	}

	/**
	 * Handles the double-click on the action group. Note that popup sub-groups are
	 * intentionally not supported!
	 *
	 * @param topLevel whether the group is the registered top-level action; popup
	 *                 groups below the top level are skipped.
	 * @return true, if any action was performed; false otherwise.
	 */
	private boolean handleActionGroup(MouseEvent event, DefaultActionGroup group, boolean topLevel) {
		// The registered group may itself be a popup, but popup sub-groups below it are skipped.
		if (group.isPopup() && !topLevel) {
			return false;
		}
		for (AnAction subAction : CompatibilityMethods.OnDefaultActionGroup.getChildren(group, ActionManager.getInstance())) {
			// Children are tried in order, and the first one that reports handled stops the
			// search.
			if (handle(event, subAction, false)) {
				return true;
			}
		}
		return false;
	}

	/** @return true, if the action was performed; false otherwise. */
	private boolean handleSingleAction(MouseEvent event, AnAction action) {
		// The context comes from the clicked component, so the action sees its current selection.
		DataContext context = DataManager.getInstance().getDataContext(event.getComponent());
		AnActionEvent actionEvent = CompatibilityMethods.OnAnActionEvent.createFromAnAction(action, context, place, event);
		return performActionIfVisible(action, actionEvent);
	}

	/**
	 * Simulates what {@link DoubleClickListener} does and additionally returns
	 * true if an {@link JTree} is double-clicked (to collapse) at its end. This
	 * way, no action is executed.
	 */
	private static boolean needToSuppressAction(MouseEvent event) {
		Component clickedOnComponent = event.getComponent();
		JTree tree = getTree(clickedOnComponent);
		if (tree == null) {
			return false;
		}

		// Only a tree that toggles on exactly two clicks conflicts with the double-click action.
		if (tree.getToggleClickCount() != 2) {
			return false;
		}

		// A click below the last row hits empty space. For example, a row height of 20 with 5 rows
		// gives 100, so a click at y = 120 is suppressed.
		if (tree.getRowHeight() * tree.getRowCount() < event.getY()) {
			return true;
		}

		TreePath path = tree.getClosestPathForLocation(event.getX(), event.getY());
		// Assumes the tree's nodes implement TreeNode.
		TreeNode clickedOnNode = (TreeNode) path.getLastPathComponent();
		// Nodes that allow children are expanded or collapsed by the tree, so the action runs only
		// for leaf-type nodes.
		return clickedOnNode.getAllowsChildren();
	}

	private static @Nullable JTree getTree(Component component) {
		if (component instanceof TreeTable) {
			return ((TreeTable) component).getTree();
		} else if (component instanceof JTree) {
			return (JTree) component;
		}
		return null;
	}

	/**
	 * @return true, if the action was performed; false otherwise.
	 */
	private static boolean performActionIfVisible(AnAction action, AnActionEvent actionEvent) {
		// The update runs first so the visible and enabled flags reflect the current context.
		ActionUtil.performDumbAwareUpdate(action, actionEvent, false);
		if (!actionEvent.getPresentation().isVisible()) {
			// An invisible action returns false so the next sibling in the group is tried.
			return false;
		} else if (!actionEvent.getPresentation().isEnabled()) {
			// A visible but disabled action still returns true. The double-click is consumed and
			// the search stops without running anything.
			return true;
		}

		action.actionPerformed(actionEvent);
		return true;
	}

}
