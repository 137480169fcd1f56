/*
 * Renders and sorts the tree column of the pre-commit results table, whose nodes are
 * DefaultMutableTreeNode instances holding a TargetSlot, a RemoteResourceReference or a
 * FindingUpdate as user object. The nested renderer picks a rendering by the user object's type
 * and builds each cell from text fragments, an icon and, for findings, a tooltip. The comparator
 * and the renderer share the same private label helpers, so the sort order follows the text the
 * user sees. The per-type helpers throw IllegalArgumentException for update types or assessments
 * they do not handle.
 */
package com.melnevo.ide.intellij.precommit.window;

import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.ui.SimpleTextAttributes;
import com.melnevo.ide.commons.findings.EAssessment;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.precommit.FindingUpdate;
import com.melnevo.ide.commons.precommit.TargetSlot;
import com.melnevo.ide.intellij.util.ComparatorUtils;
import com.melnevo.ide.intellij.util.ui.MessageBundles;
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

/** The column info for the tree column of the results table. */
/* package */ final class PreCommitResultsTreeColumnInfo extends TreeColumnInfoBase {

	PreCommitResultsTreeColumnInfo(String name) {
		super(name);
	}

	@Override
	@NotNull
	public String getPreferredStringValue() {
		// Sample text whose width is used as the column's preferred width, keeping long finding
		// messages visible.
		return "Some extremely long, long, long finding message";
	}

	@Override
	protected TreeCellRenderer createTreeCellRenderer() {
		return new PreCommitResultsTreeCellRenderer();
	}

	/**
	 * The cell renderer for this tree. Renders the target slots,
	 * remote references and their reported {@link FindingUpdate}s.
	 */
	/* package */ class PreCommitResultsTreeCellRenderer extends ColoredTreeCellRenderer {
		@Override
		public void customizeCellRenderer(@NotNull JTree tree, Object value, boolean selected,
				boolean expanded, boolean leaf, int row, boolean hasFocus) {
			// Assumes every node in this tree is a DefaultMutableTreeNode; a user object of any
			// other type leaves the cell empty.
			DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) value;
			Object userObject = treeNode.getUserObject();
			if (userObject instanceof TargetSlot) {
				// A slot node that does not allow children is treated as still loading and gets
				// the gray loading suffix.
				renderTargetSlot((TargetSlot) userObject, !treeNode.getAllowsChildren());
			} else if (userObject instanceof RemoteResourceReference) {
				// The node's child count is passed on as the number of findings shown next to the
				// path.
				renderRemoteResource((RemoteResourceReference) userObject, treeNode.getChildCount());
			} else if (userObject instanceof FindingUpdate) {
				renderFindingUpdate((FindingUpdate) userObject);
			}
		}

		/** Renders the given {@link TargetSlot} node. */
		private void renderTargetSlot(TargetSlot targetSlot, boolean isLoading) {
			// The label comes from the same toLabel helpers the comparator uses, so rows sort by
			// their visible text.
			append(toLabel(targetSlot));
			if (isLoading) {
				append(" ");
				append(MessageBundles.getMessage(getClass(),
						"PreCommitResultsColumnInfos.loadingFragment.text"),
						SimpleTextAttributes.GRAY_ATTRIBUTES);
			}
			setIcon(MelnevoIcons.Nodes.TARGET_SLOT);
		}

		/**
		 * Renders the given {@link RemoteResourceReference} node with the given
		 * number of children.
		 */
		private void renderRemoteResource(RemoteResourceReference remoteResource, int findingsCount) {
			append(toLabel(remoteResource));
			append(" ");
			append(MessageBundles.getMessage(getClass(),
					"PreCommitResultsColumnInfos.remoteResourceCell.pattern", findingsCount),
					SimpleTextAttributes.GRAY_ATTRIBUTES);
			setIcon(toIcon(remoteResource));
		}

		/** Renders the given {@link FindingUpdate} node. */
		private void renderFindingUpdate(FindingUpdate findingUpdate) {
			// The text style depends on the update type, while the icon depends on the finding's
			// assessment.
			append(toLabel(findingUpdate), toLabelTextAttributes(findingUpdate));
			setToolTipText(toTooltip(findingUpdate));
			setIcon(toIcon(findingUpdate));
		}
	}

	@Nullable
	@Override
	public Comparator getComparator() {
		// Each node is keyed by its user object, then compared by three chained label comparisons,
		// one for each node type, each tied to its class through ComparatorUtils.compareIf.
		return Comparator.comparing(node -> ((DefaultMutableTreeNode) node).getUserObject(),
				ComparatorUtils.<TargetSlot>compareIf(TargetSlot.class, this::toLabel, Comparator.naturalOrder())
						.thenComparing(
								ComparatorUtils.<RemoteResourceReference>compareIf(RemoteResourceReference.class,
										this::toLabel, Comparator.naturalOrder())
										.thenComparing(ComparatorUtils.<FindingUpdate>compareIf(FindingUpdate.class,
												this::toLabel, Comparator.naturalOrder()))));
	}

	private String toLabel(TargetSlot targetSlot) {
		// Puts the project id first. For example, project id "core" on server "srv" yields "core @
		// srv".
		return MessageFormat.format("{1} @ {0}", targetSlot.getServerUrl(), targetSlot.getProjectId());
	}

	private String toLabel(RemoteResourceReference remoteResource) {
		return remoteResource.getUniformPath().toString();
	}

	private Icon toIcon(RemoteResourceReference remoteResource) {
		// The icon comes from the file type registered for the path's last segment, so a path
		// ending in Foo.java gets the Java file icon.
		return FileTypeManager.getInstance()
				.getFileTypeByFileName(remoteResource.getUniformPath().getLastSegment()).getIcon();
	}

	private String toLabel(FindingUpdate findingUpdate) {
		return findingUpdate.getUpdatedFinding().getMessage();
	}

	private SimpleTextAttributes toLabelTextAttributes(FindingUpdate findingUpdate) {
		FindingUpdate.EType updateType = findingUpdate.getType();
		// Reuses VCS file status colors. ADDED uses the added color, MISSED the modified color,
		// and REMOVED the deleted color with strikeout.
		switch (updateType) {
		case ADDED:
			return new SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN,
					FileStatus.ADDED.getColor());
		case MISSED:
			return new SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN,
					FileStatus.MODIFIED.getColor());
		case REMOVED:
			return new SimpleTextAttributes(SimpleTextAttributes.STYLE_STRIKEOUT,
					FileStatus.DELETED.getColor());
		}

		// Reached only for an update type that has no case above.
		throw new IllegalArgumentException(updateType.name());
	}

	private String toTooltip(FindingUpdate findingUpdate) {
		FindingUpdate.EType updateType = findingUpdate.getType();
		// The finding's location text is inserted into whichever tooltip message matches the
		// update type.
		String locationText = PreCommitResultsColumnInfos.getLocationDisplayString(findingUpdate.getUpdatedFinding());
		switch (updateType) {
		case ADDED:
			return MessageBundles.getMessage(getClass(), "PreCommitResultsColumnInfos.toolTipText.findingAdded",
					locationText);
		case MISSED:
			return MessageBundles.getMessage(getClass(), "PreCommitResultsColumnInfos.toolTipText.findingMissed",
					locationText);
		case REMOVED:
			return MessageBundles.getMessage(getClass(), "PreCommitResultsColumnInfos.toolTipText.findingRemoved",
					locationText);
		}

		throw new IllegalArgumentException(updateType.name());
	}

	private Icon toIcon(FindingUpdate findingUpdate) {
		EAssessment assessment = findingUpdate.getUpdatedFinding().getAssessment();
		// Only RED and YELLOW assessments have icons; any other assessment reaches the exception
		// below.
		switch (assessment) {
		case RED:
			return MelnevoIcons.Nodes.RED_FINDING;
		case YELLOW:
			return MelnevoIcons.Nodes.YELLOW_FINDING;
		}

		throw new IllegalArgumentException(assessment.name());
	}
}
