/*
 * Prints an error-styled line for each truncated result, showing fetched versus total findings.
 * When a finding limit was given, it adds one hint about --max-findings. If no result is
 * truncated, nothing is printed.
 */
package com.melnevo.ide.cli.findings.impl;

import com.melnevo.ide.cli.findings.commands.FetchFindingsSubcommandOptions;
import com.melnevo.ide.commons.findings.FindingsFetchSuccess;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;

import picocli.CommandLine.Help.ColorScheme;

/** Emit a warning if any of the results indicates that some findings could not be fetched. */
public class TruncatedFetchWarningsRenderer implements IFindingsFetchSuccessRenderer {

	private final PrintWriter writer;
	private final ColorScheme colorScheme;
	private final FetchFindingsSubcommandOptions options;

	public TruncatedFetchWarningsRenderer(PrintWriter writer, ColorScheme colorScheme, FetchFindingsSubcommandOptions options) {
		this.writer = Objects.requireNonNull(writer);
		this.colorScheme = Objects.requireNonNull(colorScheme);
		this.options = Objects.requireNonNull(options);
	}

	@Override
	public void render(List<FindingsFetchSuccess> results) throws IOException {
		// Returning early also skips the writer error check, so nothing is reported when no result
		// is truncated.
		if (results.stream().noneMatch(FindingsFetchSuccess::isTruncated)) {
			return;
		}

		for (FindingsFetchSuccess result : results) {
			if (!result.isTruncated()) {
				continue;
			}
			// For example, 100 fetched out of 250 gives "(100 of 250 findings)"; integer format
			// drops fraction digits but still applies the locale's grouping separators.
			String message = MessageFormat.format("Request returned truncated result ({0,number,integer} of {1,number,integer} findings).", result.getFindings().size(), result.getTotalFindingsCount());
			writer.println(colorScheme.errorText(message));
		}

		// The hint is printed once, after all per-result lines, and only when the user supplied a
		// limit.
		if (options.getMaxFindings().isPresent()) {
			writer.println(colorScheme.errorText("Increase --max-findings to fetch more findings, or omit it to fetch all findings."));
		}

		if (writer.checkError()) {
			throw new IOException("I/O error occurred");
		}
	}
}
