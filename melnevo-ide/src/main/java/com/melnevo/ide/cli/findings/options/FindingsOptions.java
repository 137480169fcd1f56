/*
 * Holds the picocli options that filter findings and choose where they are written, and builds the
 * renderers for the chosen format. Picocli calls the annotated setters while parsing. Afterwards
 * getRenderers reads the format, link and stderr settings, and callers read the severity and
 * category filters through the getters.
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
import picocli.CommandLine.Option;

public class FindingsOptions {
	/**
	 * Field values apply when an option is absent. --output-format also declares GCC as its
	 * picocli default.
	 */
	private Format outputFormat = Format.GCC;
	/**
	 * Null means no severity filter, and getOnlySeverity returns it as an empty Optional.
	 */
	private @Nullable EAssessment onlySeverity;
	private ImmutableList<String> onlyCategories = ImmutableList.of();
	private boolean showLinksToFindings = false;
	private boolean findingsToStderr = false;

	@Option(names = {"--only-severity",
			"--severity"}, description = "Only show findings with the given severity (${COMPLETION-CANDIDATES}).", paramLabel = "SEVERITY")
	public void setOnlySeverity(EAssessment onlySeverity) {
		this.onlySeverity = onlySeverity;
	}

	public Optional<EAssessment> getOnlySeverity() {
		return Optional.ofNullable(onlySeverity);
	}

	@Option(names = {"--only-category",
			"--category"}, split = ",", description = "Only show findings matching one of the given categories (e"
			+ ".g., "
			+ "\"Correctness\", \"Comprehensibility\", etc. as configured on your Melnevo server)"
			+ ".", paramLabel = "CATEGORY")
	public void setOnlyCategories(List<String> onlyCategories) {
		// With split set to a comma, one argument such as A,B yields two categories. The list is
		// stored as an immutable copy, so the getter returns it as is.
		this.onlyCategories = ImmutableList.copyOf(onlyCategories);
	}

	public ImmutableList<String> getOnlyCategories() {
		return onlyCategories;
	}

	@Option(names = "--output-format", description = """
			Formatting of outputs, in particular findings. The default is GCC (human readable).""",
			defaultValue = "GCC", hidden = true)
	public void setOutputFormat(Format outputFormat) {
		this.outputFormat = outputFormat;
	}

	@Option(names = "--show-links-to-findings", description = """
			Show a link to the corresponding finding in Melnevo alongside the finding's message.""")
	public void setShowLinksToFindings(boolean showLinksToFindings) {
		this.showLinksToFindings = showLinksToFindings;
	}

	@Option(names = "--findings-to-stderr", description = """
			When this option is set, any finding will be logged to stderr instead of stdout.""")
	public void setFindingsToStderr(boolean findingsToStderr) {
		this.findingsToStderr = findingsToStderr;
	}

	public ImmutableList<IFindingsFetchSuccessRenderer> getRenderers(CommandLine cmd) {
		// Only the findings renderers use this writer. In GCC mode the excluded-file warnings
		// renderer always writes to stderr, whatever --findings-to-stderr says.
		PrintWriter findingsWriter = findingsToStderr ? cmd.getErr() : cmd.getOut();
		// The switch has no default, so each new Format constant needs a case here.
		return switch (outputFormat) {
			case GCC -> ImmutableList.of(
					new GccDiagnosticsFindingsRenderer(showLinksToFindings, findingsWriter),
					new ExcludedFileAnalysisWarningsRenderer(cmd.getErr(), cmd.getColorScheme()));
			// This format gets a single JSON renderer and no excluded-file warnings renderer.
			case INTERNAL_VSCODE -> ImmutableList.of(new CliPreCommitResultJsonRenderer(findingsWriter));
		};
	}

	public enum Format {
		GCC, INTERNAL_VSCODE
	}
}
