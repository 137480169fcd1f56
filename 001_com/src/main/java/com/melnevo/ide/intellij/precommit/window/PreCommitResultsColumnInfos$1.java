/*
 * Defines one tree column of the pre-commit results table: how its cells are drawn and how its
 * nodes are sorted. Each tree node's user object is one of three kinds, a TargetSlot, a
 * RemoteResourceReference or a FindingUpdate, and the nested renderer dispatches on that kind to
 * build the cell text, colour, tooltip and icon. The comparator sorts nodes by the same label
 * strings the renderer shows. The private toLabel, toIcon, toLabelTextAttributes and toTooltip
 * helpers are shared by rendering and sorting.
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

class PreCommitResultsColumnInfos$1 extends TreeColumnInfoBase {
	PreCommitResultsColumnInfos$1(String name) {
		super(name);
	}

	/**
	 * Returns a fixed sample string rather than real data, so the width derived from it does not
	 * depend on which findings are loaded.
	 */
	@Override
	@NotNull
	public String getPreferredStringValue() {
		return "Some extremely long, long, long finding message";
	}

	/**
	 * Relies on every value being a DefaultMutableTreeNode; nodes holding any other user object
	 * are rendered with no text or icon.
	 */
	class PreCommitResultsTreeCellRenderer extends ColoredTreeCellRenderer {

		@Override
		public void customizeCellRenderer(@NotNull JTree tree, Object value, boolean selected, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {
			DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) value;
			Object userObject = treeNode.getUserObject();
			// A slot node that disallows children counts as still loading, because the tool window
			// creates slot nodes with children disallowed and allows them only once results
			// arrive.
			if (userObject instanceof TargetSlot) {
				renderTargetSlot((TargetSlot) userObject, !treeNode.getAllowsChildren());
			} else if (userObject instanceof RemoteResourceReference) {
				renderRemoteResource((RemoteResourceReference) userObject, treeNode.getChildCount());
			} else if (userObject instanceof FindingUpdate) {
				renderFindingUpdate((FindingUpdate) userObject);
			}
		}

		/**
		 * Appends the slot label, then a grey loading hint only while the slot has no results yet,
		 * and always uses the slot icon.
		 */
		private void renderTargetSlot(TargetSlot targetSlot, boolean isLoading) {
			append(toLabel(targetSlot));
			if (isLoading) {
				append(" ");
				append(
						MessageBundles.getMessage(
								getClass(),
								"PreCommitResultsColumnInfos.loadingFragment.text"
						),
						SimpleTextAttributes.GRAY_ATTRIBUTES
				);
			}
			setIcon(MelnevoIcons.Nodes.TARGET_SLOT);
		}

		/**
		 * The count comes from the node's child count, one child per finding update; for example,
		 * a resource node with 3 children gets the count 3 formatted into the remoteResourceCell
		 * pattern and shown in grey after the path.
		 */
		private void renderRemoteResource(RemoteResourceReference remoteResource, int findingsCount) {
			append(toLabel(remoteResource));
			append(" ");
			append(
					MessageBundles.getMessage(
							getClass(),
							"PreCommitResultsColumnInfos.remoteResourceCell.pattern",
							findingsCount
					),
					SimpleTextAttributes.GRAY_ATTRIBUTES
			);
			setIcon(toIcon(remoteResource));
		}

		/**
		 * Text style and tooltip follow the update type, and the icon follows the finding's
		 * assessment.
		 */
		private void renderFindingUpdate(FindingUpdate findingUpdate) {
			append(
					toLabel(findingUpdate),
					toLabelTextAttributes(findingUpdate)
			);
			setToolTipText(toTooltip(findingUpdate));
			setIcon(toIcon(findingUpdate));
		}

	}

	@Override
	protected TreeCellRenderer createTreeCellRenderer() {
		return new PreCommitResultsTreeCellRenderer();
	}

	/**
	 * Compares nodes by their user objects, using a chain of compareIf stages for slots, resources
	 * and findings, each keyed on the displayed label and compared in natural String order.
	 */
	@Override
	@Nullable
	public Comparator getComparator() {
		return Comparator
				.comparing(node -> ((DefaultMutableTreeNode) node).getUserObject(),
						ComparatorUtils.compareIf(
								TargetSlot.class,
								this::toLabel,
								Comparator.naturalOrder()
						).thenComparing(
								ComparatorUtils.compareIf(
										RemoteResourceReference.class,
										this::toLabel,
										Comparator.naturalOrder()
								).thenComparing(
										ComparatorUtils.compareIf(
												FindingUpdate.class,
												this::toLabel,
												Comparator.naturalOrder()
										)
								)
						)
				);
	}

	/**
	 * Puts the project first and the server second; for example, server "s1" and project "web"
	 * give "web @ s1".
	 */
	private String toLabel(TargetSlot targetSlot) {
		return MessageFormat.format("{1} @ {0}", targetSlot.getServerId(), targetSlot.getProjectId());
	}

	private String toLabel(RemoteResourceReference remoteResource) {
		return remoteResource.getUniformPath().toString();
	}

	/**
	 * Picks the icon by looking up the IDE file type for the name returned by getLastSegment, so a
	 * path ending in a ".java" name gets the Java file icon.
	 */
	private Icon toIcon(RemoteResourceReference remoteResource) {
		return FileTypeManager.getInstance().getFileTypeByFileName(remoteResource.getUniformPath().getLastSegment())
				.getIcon();
	}

	private String toLabel(FindingUpdate findingUpdate) {
		return findingUpdate.getUpdatedFinding().getMessage();
	}

	/**
	 * ADDED is drawn normally, MISSED in grey, and REMOVED struck through with a null colour; any
	 * other type throws during painting.
	 */
	private SimpleTextAttributes toLabelTextAttributes(FindingUpdate findingUpdate) {
		FindingUpdate.EType updateType = findingUpdate.getType();
		switch (updateType) {
		case ADDED:
			return SimpleTextAttributes.REGULAR_ATTRIBUTES;
		case MISSED:
			return SimpleTextAttributes.GRAY_ATTRIBUTES;
		case REMOVED:
			return new SimpleTextAttributes(SimpleTextAttributes.STYLE_STRIKEOUT, null);
		default:
			throw new IllegalArgumentException(updateType.name());
		}
	}

	private String toTooltip(FindingUpdate findingUpdate) {
		FindingUpdate.EType updateType = findingUpdate.getType();
		switch (updateType) {
		case ADDED:
			return MessageBundles.getMessage(getClass(), "PreCommitResultsColumnInfos.toolTipText.findingAdded");
		case MISSED:
			return MessageBundles.getMessage(getClass(), "PreCommitResultsColumnInfos.toolTipText.findingMissed");
		case REMOVED:
			return MessageBundles.getMessage(getClass(), "PreCommitResultsColumnInfos.toolTipText.findingRemoved");
		default:
			throw new IllegalArgumentException(updateType.name());
		}
	}

	/**
	 * Only RED and YELLOW assessments have icons; rendering a finding with any other assessment
	 * throws IllegalArgumentException.
	 */
	private Icon toIcon(FindingUpdate findingUpdate) {
		EAssessment assessment = findingUpdate.getUpdatedFinding().getAssessment();
		switch (assessment) {
		case RED:
			return MelnevoIcons.Nodes.RED_FINDING;
		case YELLOW:
			return MelnevoIcons.Nodes.YELLOW_FINDING;
		default:
			throw new IllegalArgumentException(assessment.name());
		}
	}

}
