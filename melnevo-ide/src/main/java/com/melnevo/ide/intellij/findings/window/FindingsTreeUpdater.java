package com.melnevo.ide.intellij.findings.window;

import com.melnevo.ide.commons.findings.FileAnalysisWarning;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.ui.FileResourceNode;
import com.melnevo.ide.commons.findings.ui.FindingsUiModel;
import com.melnevo.ide.commons.findings.ui.FolderResourceNode;
import com.melnevo.ide.commons.findings.ui.IFindingsTreeNode;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Rebuilds the Swing tree of the Findings tool window from a {@link FindingsUiModel}.
 * <p>
 * The root gets one child per fetch of the model. A folder node has its file nodes as children; a file node has its
 * findings, followed by its file-specific analysis warnings. A failed fetch additionally carries its
 * {@link com.melnevo.ide.commons.findings.ui.FetchFailure} as first child, so the failure is shown next to whatever
 * findings of a previous commit remain. The children are sorted later by the tree column's comparator.
 */
final class FindingsTreeUpdater {

	private FindingsTreeUpdater() {
	}

	/** Replaces all children of the root by the current content of the model. */
	static void update(FindingsUiModel model, DefaultMutableTreeNode root) {
		root.removeAllChildren();
		for (IFindingsTreeNode fetch : model.getFetches()) {
			root.add(createNode(fetch));
		}
	}

	private static DefaultMutableTreeNode createNode(IFindingsTreeNode fetch) {
		return switch (fetch) {
			case FolderResourceNode folder -> createFolderNode(folder);
			case FileResourceNode file -> createFileNode(file);
		};
	}

	private static DefaultMutableTreeNode createFolderNode(FolderResourceNode folder) {
		DefaultMutableTreeNode folderNode = new DefaultMutableTreeNode(folder);
		if (folder.fetchFailure() != null) {
			folderNode.add(new DefaultMutableTreeNode(folder.fetchFailure(), false));
		}
		for (FileResourceNode file : folder.children()) {
			folderNode.add(createFileNode(file));
		}
		return folderNode;
	}

	private static DefaultMutableTreeNode createFileNode(FileResourceNode file) {
		DefaultMutableTreeNode fileNode = new DefaultMutableTreeNode(file);
		if (file.fetchFailure() != null) {
			fileNode.add(new DefaultMutableTreeNode(file.fetchFailure(), false));
		}
		for (IdeFinding finding : file.findings()) {
			fileNode.add(new DefaultMutableTreeNode(finding, false));
		}
		for (FileAnalysisWarning warning : file.fileAnalysisWarnings()) {
			fileNode.add(new DefaultMutableTreeNode(warning, false));
		}
		return fileNode;
	}
}
