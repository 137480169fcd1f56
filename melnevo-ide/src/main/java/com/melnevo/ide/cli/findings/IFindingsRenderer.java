package com.melnevo.ide.cli.findings;

import com.melnevo.ide.commons.findings.Finding;

import java.io.PrintStream;
import java.util.Collection;

/** Used to output findings rendered to a stream. */
@FunctionalInterface
public interface IFindingsRenderer {

	/**
	 * The findings collection may be empty when the analysis returned no findings.
	 */
	void render(Collection<Finding> findings, PrintStream stream);

}
