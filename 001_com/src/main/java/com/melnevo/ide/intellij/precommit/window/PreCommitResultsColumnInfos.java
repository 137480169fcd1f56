package com.melnevo.ide.intellij.precommit.window;

import com.intellij.util.ui.ColumnInfo;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.precommit.FindingUpdate;
import com.melnevo.ide.intellij.findings.ColumnInfos;

import javax.swing.tree.DefaultMutableTreeNode;

/** Column infos for the {@link PreCommitResultsTreeTable}. See {@link ColumnInfos} for generic versions. */
class PreCommitResultsColumnInfos {

	/** The column that contains the tree view with the pre-commit target slots and their findings (changes). */
	static final ColumnInfo TREE = new FindingsTreeColumnInfo("Findings");

	/** The column that contains (optional) categories for the findings. */
	static final ColumnInfo CATEGORY = new ColumnInfos.FindingCategoryColumnInfo(
			PreCommitResultsColumnInfos::extractFindingFromFindingUpdateNode);

	/** The column that contains the source code group the finding belongs to. */
	static final ColumnInfo GROUP = new ColumnInfos.FindingGroupColumnInfo(
			PreCommitResultsColumnInfos::extractFindingFromFindingUpdateNode);

	/** The column that contains the text describing the source code lines the finding is affecting. */
	static final ColumnInfo LINES = new ColumnInfos.FindingLinesColumnInfo(
			PreCommitResultsColumnInfos::extractFindingFromFindingUpdateNode);

	/**
	 * Gives the category, group and lines columns their finding. Only FindingUpdate nodes carry
	 * one, so target slot and resource rows get null here.
	 */
	private static Finding extractFindingFromFindingUpdateNode(DefaultMutableTreeNode treeNode) {
		Object userObject = treeNode.getUserObject();
		if (userObject instanceof FindingUpdate) {
			FindingUpdate findingUpdate = (FindingUpdate) userObject;
			// The columns show the updated finding of the update, the same one whose message
			// labels the tree row.
			return findingUpdate.getUpdatedFinding();
		}
		return null;
	}
}
