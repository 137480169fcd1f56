/*
 * Turns two picocli boolean flags into a findings renderer: the stderr flag picks the command
 * line's error or output writer, and the output format picks a JSON renderer for the internal VS
 * Code format or a GCC-style diagnostics renderer otherwise.
 */
package com.melnevo.ide.cli.findings.options;

import com.melnevo.ide.cli.findings.IFindingsRenderer;
import com.melnevo.ide.cli.findings.TsDevPreCommitResultJsonRenderer;
import com.melnevo.ide.cli.findings.impl.GccDiagnosticsFindingsRenderer;

import java.io.PrintWriter;

import picocli.CommandLine;

public class FindingOutputOptions {

	/**
	 * Defaults to false, so findings go to standard output unless the flag is given.
	 */
	private boolean findingsToStderr = false;

	/**
	 * Only passed to the GCC-style renderer, never to the JSON renderer.
	 */
	private boolean showLinksToFindings = false;

	@CommandLine.Option(names = "--findings-to-stderr", description = "When this option is set, any finding will be logged to stderr instead of stdout.")
	public void setLogToStderr(boolean findingsToStderr) {
		this.findingsToStderr = findingsToStderr;
	}

	@CommandLine.Option(names = "--show-links-to-findings", description = "Show a link to the corresponding finding in Melnevo alongside the finding's message.")
	public void setShowLinksToFindings(boolean showLinksToFindings) {
		this.showLinksToFindings = showLinksToFindings;
	}

	public IFindingsRenderer getFindingsRenderer(CommandLine commandLine, OutputFormatOptions outputFormatOptions) {
		// The chosen writer goes to whichever renderer is returned.
		PrintWriter writer = this.findingsToStderr ? commandLine.getErr() : commandLine.getOut();

		if (outputFormatOptions.outputFormat == OutputFormatOptions.OutputFormat.INTERNAL_VSCODE) {
			return new TsDevPreCommitResultJsonRenderer(writer);
		}

		// INV: any other output format is formatted as GCC-compatible C/C++ diagnostics
		return new GccDiagnosticsFindingsRenderer(this.showLinksToFindings, writer);
	}
}
