/*
 * Renders and sorts the tree column of the pre-commit results table, whose nodes are
 * DefaultMutableTreeNode instances carrying a TargetSlot, a RemoteResourceReference or a
 * FindingUpdate as user object. The inner renderer dispatches on the user object's type and calls
 * the outer class's toLabel, toIcon, toLabelTextAttributes and toTooltip helpers. The comparator
 * uses the same toLabel helpers, so sorting follows the text the user sees. For a finding update,
 * its type picks the text style and tooltip, and the updated finding's assessment picks the icon;
 * enum values these switches do not handle raise IllegalArgumentException.
 */
package com.melnevo.ide.intellij.precommit.window;

import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.ui.SimpleTextAttributes;
import com.melnevo.ide.commons.findings.EAssessment;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.precommit.FindingUpdate;
import com.melnevo.ide.commons.precommit.TargetSlot;
import com.melnevo.ide.intellij.util.ComparatorUtils;
import com.melnevo.ide.intellij.util.ui.TreeColumnInfoBase;

import icons.MelnevoIcons;

import java.text.MessageFormat;
import java.util.Comparator;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The tree view column for the {@link PreCommitResultsTreeTable}. */
final class FindingsTreeColumnInfo extends TreeColumnInfoBase {

	FindingsTreeColumnInfo(String name) {
		super(name);
	}

	@Override
	@NotNull
	public String getPreferredStringValue() {
		// The column's preferred width is sized from this sample text, so its length matters and
		// its wording does not.
		return "Some extremely long, long, long finding message";
	}

	@Override
	protected TreeCellRenderer createTreeCellRenderer() {
		return new PreCommitResultsTreeCellRenderer();
	}

	class PreCommitResultsTreeCellRenderer extends ColoredTreeCellRenderer {
		@Override
		public void customizeCellRenderer(@NotNull JTree tree, Object value, boolean selected, boolean expanded,
										  boolean leaf, int row, boolean hasFocus) {
			// Assumes every node is a DefaultMutableTreeNode; a user object of any other type
			// leaves the cell empty.
			DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) value;
			Object userObject = treeNode.getUserObject();
			if (userObject instanceof TargetSlot) {
				// A target slot node that does not allow children is treated as still loading, so
				// a gray " Loading..." suffix is added.
				renderTargetSlot((TargetSlot) userObject, !treeNode.getAllowsChildren());
			} else if (userObject instanceof RemoteResourceReference) {
				renderRemoteResource((RemoteResourceReference) userObject, treeNode.getChildCount());
			} else if (userObject instanceof FindingUpdate) {
				renderFindingUpdate((FindingUpdate) userObject);
			}
		}

		private void renderTargetSlot(TargetSlot targetSlot, boolean isLoading) {
			append(toLabel(targetSlot));

			if (isLoading) {
				append(" Loading...", SimpleTextAttributes.GRAY_ATTRIBUTES);
			}

			setIcon(MelnevoIcons.PRE_COMMIT_BRANCH_ICON);
		}

		private void renderRemoteResource(RemoteResourceReference remoteResource, int findingsCount) {
			append(toLabel(remoteResource));
			// The choice pattern is keyed on the node's direct child count: 0 gives just " ", 1
			// gives " 1 Finding", and 3 gives " 3 Findings".
			append(MessageFormat.format(" {0,choice,0#|1#{0} Finding|1<{0} Findings}", findingsCount),
					SimpleTextAttributes.GRAY_ATTRIBUTES);

			setIcon(toIcon(remoteResource));
		}

		private void renderFindingUpdate(FindingUpdate findingUpdate) {
			append(toLabel(findingUpdate), toLabelTextAttributes(findingUpdate));
			setToolTipText(toTooltip(findingUpdate));
			setIcon(toIcon(findingUpdate));
		}
	}

	@Nullable
	@Override
	public Comparator getComparator() {
		// Nodes are compared by their user objects. Each ComparatorUtils.compareIf stage is tied
		// to one of the three node types and orders by toLabel in natural string order. The stages
		// are chained with thenComparing in the order target slot, resource, finding update.
		return Comparator.comparing(node -> ((DefaultMutableTreeNode) node).getUserObject(),
				ComparatorUtils.compareIf(TargetSlot.class, this::toLabel, Comparator.naturalOrder()).thenComparing(
						ComparatorUtils.compareIf(RemoteResourceReference.class, this::toLabel, Comparator.naturalOrder()).thenComparing(
								ComparatorUtils.compareIf(FindingUpdate.class, this::toLabel, Comparator.naturalOrder()))));
	}

	private String toLabel(TargetSlot targetSlot) {
		// The arguments are swapped on purpose so the project comes first: project "core" on
		// server "main" gives "core @ main".
		return MessageFormat.format("{1} @ {0}", targetSlot.getServerId(), targetSlot.getProjectId());
	}

	private String toLabel(RemoteResourceReference remoteResource) {
		return remoteResource.getUniformPath().toString();
	}

	private Icon toIcon(RemoteResourceReference remoteResource) {
		// The icon is chosen from the file type registered for the path's last segment, so
		// "src/Foo.java" gets the icon for "Foo.java".
		return FileTypeManager.getInstance()
				.getFileTypeByFileName(remoteResource.getUniformPath().getLastSegment()).getIcon();
	}

	private String toLabel(FindingUpdate findingUpdate) {
		return findingUpdate.getUpdatedFinding().getMessage();
	}

	private SimpleTextAttributes toLabelTextAttributes(FindingUpdate findingUpdate) {
		FindingUpdate.EType updateType = findingUpdate.getType();
		switch (updateType) {
			case ADDED:
				return SimpleTextAttributes.REGULAR_ATTRIBUTES;
			case MISSED:
				return SimpleTextAttributes.GRAY_ATTRIBUTES;
			case REMOVED:
				// A null foreground colour keeps the renderer's default colour and adds only the
				// strike-out style.
				return new SimpleTextAttributes(SimpleTextAttributes.STYLE_STRIKEOUT, null);
			default:
				throw new IllegalArgumentException(updateType.name());
		}
	}

	private String toTooltip(FindingUpdate findingUpdate) {
		FindingUpdate.EType updateType = findingUpdate.getType();
		switch (updateType) {
			case ADDED:
				return "This finding will be added.";
			case MISSED:
				return "This finding in a changed method will remain unchanged.";
			case REMOVED:
				return "This finding will be removed.";
			default:
				throw new IllegalArgumentException(updateType.name());
		}
	}

	private Icon toIcon(FindingUpdate findingUpdate) {
		EAssessment assessment = findingUpdate.getUpdatedFinding().getAssessment();
		// Only RED and YELLOW assessments have icons; a finding with any other assessment makes
		// rendering throw.
		switch (assessment) {
			case RED:
				return MelnevoIcons.RED_FINDING;
			case YELLOW:
				return MelnevoIcons.YELLOW_FINDING;
			default:
				throw new IllegalArgumentException(assessment.name());
		}
	}
}
