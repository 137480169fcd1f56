package com.melnevo.ide.cli.findings.options;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.cli.findings.impl.CliPreCommitResultJsonRenderer;
import com.melnevo.ide.cli.findings.impl.ExcludedFileAnalysisWarningsRenderer;
import com.melnevo.ide.cli.findings.impl.GccDiagnosticsFindingsRenderer;
import com.melnevo.ide.cli.findings.impl.IFindingsFetchSuccessRenderer;
import com.melnevo.ide.commons.findings.EAssessment;

import java.io.PrintWriter;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

import picocli.CommandLine;
import picocli.CommandLine.Option;

/**
 * Options influencing how findings are rendered and which ones should be shown.
 * <p>
 * Can be mixed in to commands via {@link picocli.CommandLine.Mixin} for easy reuse.
 */
public class FindingsOptionsMixin {

	/** The format to use for printing results. */
	public enum OutputFormat {
		/** The default, human-readable output. */
		GCC,
		/** The output format that the VSCode extension uses internally for rendering findings. */
		INTERNAL_VSCODE
	}

	/**
	 * Matches the option's defaultValue of "GCC". Keep both in sync so the default holds whether
	 * or not picocli calls the setter.
	 */
	private OutputFormat outputFormat = OutputFormat.GCC;

	/**
	 * Null means findings are not restricted by severity.
	 */
	private @Nullable EAssessment severity;

	@Option(names = { "--only-severity",
			"--severity" }, description = "Only show findings with the given severity (${COMPLETION-CANDIDATES}).", paramLabel = "SEVERITY")
	public void setSeverity(EAssessment severity) {
		// No null check here, unlike the setters in FlagFindingsOptions.
		this.severity = severity;
	}

	/**
	 * Stays empty unless --category is given.
	 */
	private ImmutableList<String> categories = ImmutableList.of();

	@Option(names = { "--category",
			"--only-category" }, description = "Only show findings matching one of the given categories (e.g., \"Correctness\", \"Comprehensibility\", etc. as configured on your Melnevo server).", paramLabel = "CATEGORY", split = ",")
	public void setCategories(String... categories) {
		// split="," lets one argument carry several categories. For example,
		// "Correctness,Comprehensibility" gives two entries.
		this.categories = ImmutableList.copyOf(categories);
	}

	private boolean showLinksToFindings = false;

	@Option(names = "--output-format", hidden = true, defaultValue = "GCC", description = "Formatting of outputs, in particular findings. The default is GCC (human readable).")
	public void setOutputFormat(OutputFormat outputFormat) {
		this.outputFormat = outputFormat;
	}

	@Option(names = "--show-links-to-findings", description = "Show a link to the corresponding finding in Melnevo alongside the finding's message.")
	public void setShowLinksToFindings(boolean showLinksToFindings) {
		this.showLinksToFindings = showLinksToFindings;
	}

	private boolean findingsToStderr = false;

	@Option(names = "--findings-to-stderr", description = "When this option is set, any finding will be logged to stderr instead of stdout.")
	public void setLogToStderr(boolean findingsToStderr) {
		this.findingsToStderr = findingsToStderr;
	}

	/**
	 * Returns the {@link IFindingsFetchSuccessRenderer renderers} to invoke according to the options set in the mixin.
	 */
	public ImmutableList<IFindingsFetchSuccessRenderer> getRenderers(CommandLine commandLine) {
		PrintWriter writer;
		// Only the findings follow this choice. In GCC format, excluded-file warnings always go to
		// stderr.
		if (findingsToStderr) {
			writer = commandLine.getErr();
		} else {
			writer = commandLine.getOut();
		}

		// A switch expression over the enum must be exhaustive, so a new OutputFormat constant
		// needs a case here to compile.
		return switch (outputFormat) {
			case GCC -> ImmutableList.of(new GccDiagnosticsFindingsRenderer(showLinksToFindings, writer),
					new ExcludedFileAnalysisWarningsRenderer(commandLine.getErr()));
			// Uses a single renderer. No excluded-file warnings renderer is added, and
			// showLinksToFindings has no effect in this format.
			case INTERNAL_VSCODE -> ImmutableList.of(new CliPreCommitResultJsonRenderer(writer));
		};
	}

	/** Returns the severity that shown findings are restricted to, if any. */
	public Optional<EAssessment> getSeverity() {
		return Optional.ofNullable(severity);
	}

	/** Returns the categories for which findings should be shown. */
	public ImmutableList<String> getCategories() {
		return categories;
	}
}
