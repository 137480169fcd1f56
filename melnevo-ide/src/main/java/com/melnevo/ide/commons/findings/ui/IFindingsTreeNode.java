package com.melnevo.ide.commons.findings.ui;

import com.melnevo.ide.commons.model.ResourceReference;

import org.checkerframework.checker.nullness.qual.Nullable;

/** One node of the findings tree around the user's requested resource, either a folder container or a single file. */
public sealed interface IFindingsTreeNode permits FolderResourceNode, FileResourceNode {

	/**
	 * Also the key of a top-level node in the model.
	 */
	ResourceReference localResource();

	EFetchState state();

	/**
	 * The shown nodes set this only together with FAILED and clear it when marked pending.
	 */
	@Nullable
	FetchFailure fetchFailure();

	/** Takes over the data of this node and marks it as being fetched. */
	IFindingsTreeNode markPending();

	/**
	 * Takes over the data of this node and marks the fetch as failed.
	 */
	IFindingsTreeNode markFailed(FetchFailure fetchFailure);

	/**
	 * @return whether this node has no data to display.
	 */
	boolean isEmpty();
}
