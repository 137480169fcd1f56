/*
 * Orders findings tree nodes by their user objects through a chain of stages built with
 * ComparatorUtils.compareIf, one per node type: folders, then files, then findings. Folder and
 * file path keys are cached per node object, so each path is rendered once for the life of a
 * comparator instance.
 */
package com.melnevo.ide.intellij.findings.window;

import com.google.common.collect.Comparators;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.IdeLineRange;
import com.melnevo.ide.commons.findings.ui.FileResourceNode;
import com.melnevo.ide.commons.findings.ui.FolderResourceNode;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.intellij.util.ComparatorUtils;

import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * Sorts Melnevo tree nodes.
 * <p>
 * Folders are ranked by their fetch state (succeeded, in progress, failed) and then by their (home-compressed) path,
 * files by their (home-compressed) path and findings by the remote resource path, the highlighted line ranges and the
 * message.
 */
/* package */ class TreeNodeComparator implements Comparator<DefaultMutableTreeNode> {

	/**
	 * Findings are ordered by remote path joined with '/', then by their line ranges compared
	 * element by element, then by message. Ranges [3-5] sort before [3-5, 9-9] because a shorter
	 * equal prefix comes first.
	 */
	private static final Comparator<IdeFinding> FINDING_COMPARATOR = Comparator
			.comparing(IdeFinding::getRemoteResource, Comparator.comparing(TreeNodeComparator::toLabel))
			.thenComparing(IdeFinding::getHighlightedLineRanges, Comparators.lexicographical(Comparator.<IdeLineRange>naturalOrder()))
			.thenComparing(IdeFinding::getMessage);

	/**
	 * Identity maps key on the node object, not on equals: two equal nodes that are separate
	 * objects each get their own entry, and entries stay for as long as this comparator lives.
	 */
	private final Map<FileResourceNode, String> fileSortKeys = new IdentityHashMap<>();
	private final Map<FolderResourceNode, String> folderSortKeys = new IdentityHashMap<>();
	private final Comparator<Object> delegate = ComparatorUtils.compareIf(FolderResourceNode.class, Function.identity(),
					Comparator.comparing(this::folderStateRank).thenComparing(this::folderSortKey))
			.thenComparing(ComparatorUtils.compareIf(FileResourceNode.class, this::fileSortKey, Comparator.naturalOrder()))
			.thenComparing(ComparatorUtils.compareIf(IdeFinding.class, Function.identity(), FINDING_COMPARATOR));

	@Override
	public int compare(DefaultMutableTreeNode left, DefaultMutableTreeNode right) {
		return delegate.compare(left.getUserObject(), right.getUserObject());
	}

	private String fileSortKey(FileResourceNode file) {
		return fileSortKeys.computeIfAbsent(file, this::computeFileSortKey);
	}

	private String folderSortKey(FolderResourceNode folder) {
		return folderSortKeys.computeIfAbsent(folder, TreeNodeComparator::computeFolderSortKey);
	}

	/**
	 * Sort key for a file: its home-compressed display path. Package-private for tests.
	 */
	@VisibleForTesting
	/* package */ String computeFileSortKey(FileResourceNode file) {
		return FindingsTreeLabels.displayPath(file.localResource());
	}

	private static String computeFolderSortKey(FolderResourceNode folder) {
		return FindingsTreeLabels.displayPath(folder.localResource());
	}

	private int folderStateRank(FolderResourceNode folder) {
		// Succeeded folders sort first (0), then in-progress (1), then failed (2); the switch
		// covers every case listed.
		return switch (folder.state()) {
			case SUCCEEDED -> 0;
			case IN_PROGRESS -> 1;
			case FAILED -> 2;
		};
	}

	private static String toLabel(RemoteResourceReference remoteResource) {
		// Joining segments with '/' keeps the key independent of the platform separator, e.g.
		// segments src, Main.java give "src/Main.java".
		return remoteResource.getCodePath().segments().collect(Collectors.joining("/"));
	}
}
