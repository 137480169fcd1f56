package com.melnevo.ide.commons.findings.tasks.fetcher;

/** Whether fetching findings reads from and writes to the findings cache. */
public enum ECacheBehaviour {

	/** Neither reads nor writes the cache. */
	IGNORE(false, false),

	/** Always fetches from the server, but stores the fetched findings in the cache. */
	ONLY_WRITE(false, true),

	/** Uses cached findings where present and stores the fetched findings in the cache. */
	READ_AND_WRITE(true, true);

	private final boolean read;
	private final boolean write;

	ECacheBehaviour(boolean read, boolean write) {
		this.read = read;
		this.write = write;
	}

	/** Returns whether cached findings may be used instead of fetching them. */
	public boolean shouldRead() {
		return read;
	}

	/** Returns whether fetched findings are stored in the cache. */
	public boolean shouldWrite() {
		return write;
	}
}
