/*
 * Prints one summary line, styled as error text, counting the FILE_EXCLUDED warnings across all
 * results; nothing is printed when the count is zero.
 */
package com.melnevo.ide.cli.findings.impl;

import com.melnevo.ide.commons.findings.FileAnalysisWarning;
import com.melnevo.ide.commons.findings.FindingsFetchSuccess;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;

import picocli.CommandLine.Help.ColorScheme;

/**
 * Outputs how many files were excluded from analysis.
 */
public class ExcludedFileAnalysisWarningsRenderer implements IFindingsFetchSuccessRenderer {

	private final PrintWriter writer;
	private final ColorScheme colorScheme;

	public ExcludedFileAnalysisWarningsRenderer(PrintWriter writer, ColorScheme colorScheme) {
		this.writer = Objects.requireNonNull(writer);
		this.colorScheme = Objects.requireNonNull(colorScheme);
	}

	@Override
	public void render(List<FindingsFetchSuccess> results) throws IOException {

		// Each matching warning counts once per occurrence, so a file reported in two results
		// counts twice.
		long numberOfExcludedWarnings = results.stream().flatMap(result -> result.getFileSpecificWarnings().stream())
				.filter(warning -> warning.getType() == FileAnalysisWarning.EWarningType.FILE_EXCLUDED).count();


		if (numberOfExcludedWarnings >= 1) {
			// The choice format picks the grammar: a count of 1 gives "1 resource was excluded…",
			// and 3 gives "3 resources were excluded…".
			String message = MessageFormat.format("{0,choice,1#1 resource was|1<{0,number,integer} resources were} excluded by project include/exclude-path patterns.", numberOfExcludedWarnings);
			writer.println(colorScheme.errorText(message));
		}

		// Runs even when nothing was printed, so an earlier error on the same writer also surfaces
		// here.
		if (writer.checkError()) {
			throw new IOException("I/O error occurred");
		}
	}
}
