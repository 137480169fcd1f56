package com.melnevo.ide.commons.findings;

import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

/** The limits a Melnevo server applies to a single pre-commit upload. */
public final class IdePreCommitServerLimits {

	/** The maximum number of files in a single upload. */
	private final int maxPreCommitFileCount;

	/** The maximum size of a single uploaded file, in bytes. */
	private final int maxPreCommitFileSize;

	/** Creates the limits from the maximum file count and the maximum file size in bytes. */
	public IdePreCommitServerLimits(int maxPreCommitFileCount, int maxPreCommitFileSize) {
		this.maxPreCommitFileCount = maxPreCommitFileCount;
		this.maxPreCommitFileSize = maxPreCommitFileSize;
	}

	/** Returns the maximum number of files in a single upload. */
	public int getMaxPreCommitFileCount() {
		return maxPreCommitFileCount;
	}

	/** Returns the maximum size of a single uploaded file, in bytes. */
	public int getMaxPreCommitFileSize() {
		return maxPreCommitFileSize;
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
