package com.melnevo.ide.commons.findings;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The result of fetching the findings of a resource: either a {@link FindingsFetchSuccess} or a
 * {@link FindingsFetchFailure}.
 */
public abstract class FindingFetchResult {

	/** Calls {@code onSuccess} or {@code onFailure}, depending on the kind of this result. */
	public abstract void match(Consumer<FindingsFetchSuccess> onSuccess, Consumer<FindingsFetchFailure> onFailure);

	/**
	 * Applies {@code onSuccess} or {@code onFailure}, depending on the kind of this result, and returns what it
	 * returns.
	 */
	public abstract <T> T map(Function<FindingsFetchSuccess, T> onSuccess,
			Function<FindingsFetchFailure, T> onFailure);
}
