/*
 * Defines shared, static column definitions for the findings window's tree table; the category and
 * group columns reuse one extracting column type with different localized headers and getters.
 */
package com.melnevo.ide.intellij.findings.window;

import com.intellij.util.ui.ColumnInfo;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import javax.swing.tree.DefaultMutableTreeNode;

class FindingsColumnInfos {

	/**
	 * The header text is looked up by key in the message bundle found through this class, and
	 * IdeFinding::getCategory supplies each cell's value.
	 */
	static final ColumnInfo<DefaultMutableTreeNode, String> CATEGORY = new FindingExtractingColumnInfo(
			MessageBundles.getMessage(FindingsColumnInfos.class, "FindingsColumnInfos.categoryColumnInfo.name"),
			IdeFinding::getCategory, "Example Name");

	static final ColumnInfo<DefaultMutableTreeNode, String> GROUP = new FindingExtractingColumnInfo(
			MessageBundles.getMessage(FindingsColumnInfos.class, "FindingsColumnInfos.groupColumnInfo.name"),
			IdeFinding::getGroup, "Example Name");

	static final ColumnInfo<DefaultMutableTreeNode, IdeFinding> LINES = new FindingLinesColumnInfo();

	static final ColumnInfo<Object, Object> TREE = new FindingMessageColumnInfo();
}
