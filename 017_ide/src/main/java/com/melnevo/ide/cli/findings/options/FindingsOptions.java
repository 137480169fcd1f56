/*
 * Holds the findings-related command-line options that picocli binds through fluent setter
 * methods, each returning this so callers can also chain them in code. getRenderers uses the
 * chosen output format and stream flags to pick the renderers that print fetched findings. The
 * severity and category filters are only stored here and read back through the accessors.
 */
package com.melnevo.ide.cli.findings.options;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.cli.findings.impl.CliPreCommitResultJsonRenderer;
import com.melnevo.ide.cli.findings.impl.ExcludedFileAnalysisWarningsRenderer;
import com.melnevo.ide.cli.findings.impl.GccDiagnosticsFindingsRenderer;
import com.melnevo.ide.cli.findings.impl.IFindingsFetchSuccessRenderer;
import com.melnevo.ide.commons.findings.EAssessment;

import java.io.PrintWriter;
import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

import picocli.CommandLine;

public class FindingsOptions {

	public enum Format {
		GCC,
		INTERNAL_VSCODE
	}

	/**
	 * GCC here matches the option's picocli default, so both paths give the same default format.
	 */
	private Format outputFormat = Format.GCC;

	/**
	 * Null until --only-severity is given; the accessor turns this into an empty Optional.
	 */
	private @Nullable EAssessment onlySeverity;

	private ImmutableList<String> onlyCategories = ImmutableList.of();

	private boolean showLinksToFindings = false;

	private boolean findingsToStderr = false;

	/**
	 * Because the annotation sits on a method, picocli calls this setter with the parsed enum
	 * value.
	 */
	@CommandLine.Option(names = {"--only-severity", "--severity"}, description = "Only show findings with the given " +
			"severity (${COMPLETION-CANDIDATES}).", paramLabel = "SEVERITY")
	public FindingsOptions onlySeverity(final EAssessment onlySeverity) {
		this.onlySeverity = onlySeverity;
		return this;
	}

	public Optional<EAssessment> onlySeverity() {
		return Optional.ofNullable(onlySeverity);
	}

	/**
	 * With split=",", "--category Correctness,Comprehensibility" and two repeated options both
	 * give a two-element list.
	 */
	@CommandLine.Option(names = {"--only-category", "--category"},
			split = ",",
			description = "Only show findings matching one of the given " +
					"categories (e.g., \"Correctness\", \"Comprehensibility\", etc. as configured on your Melnevo " +
					"server).",
			paramLabel = "CATEGORY"
	)
	public FindingsOptions onlyCategories(final List<String> onlyCategories) {
		// Copying makes the stored list immutable, so the caller's list can change later without
		// affecting it.
		this.onlyCategories = ImmutableList.copyOf(onlyCategories);
		return this;
	}

	public ImmutableList<String> onlyCategories() {
		return onlyCategories;
	}

	@CommandLine.Option(names = "--output-format", hidden = true, defaultValue = "GCC", description = "Formatting of " +
			"outputs, in particular findings. The default is GCC (human readable).")
	public FindingsOptions outputFormat(final Format outputFormat) {
		this.outputFormat = outputFormat;
		return this;
	}

	@CommandLine.Option(names = "--show-links-to-findings", description = "Show a link to the corresponding finding " +
			"in Melnevo alongside the finding's message.")
	public FindingsOptions showLinksToFindings(final boolean showLinksToFindings) {
		this.showLinksToFindings = showLinksToFindings;
		return this;
	}

	@CommandLine.Option(names = "--findings-to-stderr",
			description = "When this option is set, any finding will be logged to stderr instead of stdout."
	)
	public FindingsOptions findingsToStderr(final boolean findingsToStderr) {
		this.findingsToStderr = findingsToStderr;
		return this;
	}

	/**
	 * Only the findings output follows --findings-to-stderr. In GCC mode, the excluded-file
	 * warnings always go to stderr, with the command line's color scheme. INTERNAL_VSCODE uses
	 * just the JSON renderer.
	 */
	public ImmutableList<IFindingsFetchSuccessRenderer> getRenderers(final CommandLine commandLine) {
		PrintWriter writer = findingsToStderr ? commandLine.getErr() : commandLine.getOut();
		return switch (outputFormat) {
			case GCC -> ImmutableList.of(
					new GccDiagnosticsFindingsRenderer(showLinksToFindings, writer),
					new ExcludedFileAnalysisWarningsRenderer(commandLine.getErr(), commandLine.getColorScheme())
			);
			case INTERNAL_VSCODE -> ImmutableList.of(new CliPreCommitResultJsonRenderer(writer));
		};
	}

}
