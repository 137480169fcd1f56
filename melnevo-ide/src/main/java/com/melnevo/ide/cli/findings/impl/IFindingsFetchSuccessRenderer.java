package com.melnevo.ide.cli.findings.impl;

import com.melnevo.ide.commons.findings.FindingsFetchSuccess;

import java.io.IOException;
import java.util.List;

/**
 * Render a non-error result after fetching a list of findings.
 */
@FunctionalInterface
public interface IFindingsFetchSuccessRenderer {

	/** May emit a warning and/or render actual result data. */
	void render(List<FindingsFetchSuccess> results) throws IOException;

	/**
	 * @see #render(List)
	 */
	default void render(FindingsFetchSuccess... results) throws IOException {
		// List.of copies the varargs array and throws NullPointerException if any element is null.
		render(List.of(results));
	}
}
