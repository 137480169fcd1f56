/*
 * Prints findings as GCC-style diagnostic lines of the form path:line:column: severity: message.
 * render sorts the findings of all results. It then expands each finding into one primary line,
 * followed by note lines for its secondary line ranges and its sibling locations. When showLinks
 * is set, every line pads the message to 80 characters and appends a link, either to the finding
 * or to the mapped remote location. A writer error is reported as an IOException after printing.
 */
package com.melnevo.ide.cli.findings.impl;

import static java.util.Comparator.comparing;
import static java.util.Comparator.reverseOrder;

import com.melnevo.ide.commons.findings.EAssessment;
import com.melnevo.ide.commons.findings.FindingUris;
import com.melnevo.ide.commons.findings.FindingsFetchSuccess;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.IdeLineRange;
import com.melnevo.ide.commons.findings.IdeSiblingLocation;
import com.melnevo.ide.commons.mappings.MappingUris;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Render a list of findings in the format of GCC diagnostics.
 */
public class GccDiagnosticsFindingsRenderer implements IFindingsFetchSuccessRenderer {

	private final boolean showLinks;
	private final PrintWriter writer;

	public GccDiagnosticsFindingsRenderer(boolean showLinks, PrintWriter writer) {
		this.showLinks = showLinks;
		this.writer = Objects.requireNonNull(writer);
	}

	@Override
	public void render(List<FindingsFetchSuccess> results) throws IOException {
		// Within the same path and line range, the assessment is compared in reversed natural
		// order, and the message breaks any remaining tie.
		results.stream()
				.flatMap(result -> result.getFindings().stream())
				.sorted(comparing(GccDiagnosticsFindingsRenderer::getFindingPath)
						.thenComparing(IdeFinding::getPrimaryLineRange)
						.thenComparing(IdeFinding::getAssessment, reverseOrder())
						.thenComparing(IdeFinding::getMessage))
				.flatMap(this::formatFinding)
				.forEach(writer::println);

		if (writer.checkError()) {
			throw new IOException("I/O error occurred");
		}
	}

	private static Path getFindingPath(IdeFinding finding) {
		return finding.getLocalResource().toPath();
	}

	private Stream<String> formatFinding(IdeFinding finding) {
		// Concatenation keeps the primary row first, then the secondary ranges in sorted order,
		// then the siblings in their given order.
		Stream<String> rows = Stream.of(formatPrimaryFindingLocation(finding, finding.getPrimaryLineRange()));
		rows = Stream.concat(rows, finding.getSecondaryLineRanges().stream().sorted()
				.map(secondaryLineRange -> formatSecondaryFindingLocation(finding, secondaryLineRange)));
		rows = Stream.concat(rows, finding.getSiblingLocations().stream()
				.map(sibling -> formatSiblingFindingLocation(finding, sibling)));
		return rows;
	}

	private String formatPrimaryFindingLocation(IdeFinding finding, IdeLineRange primaryLineRange) {
		String location = formatLocation(getFindingPath(finding), primaryLineRange);
		// Only RED is printed as error; any other assessment becomes warning.
		String severity = finding.getAssessment() == EAssessment.RED ? "error" : "warning";
		String message = finding.getMessage();
		String link = FindingUris.createUri(finding).toString();
		// %-80s left-aligns the message in an 80-character field so links line up after short
		// messages; without links the extra link argument is ignored by String.format.
		String pattern = showLinks ? "%s: %s: %-80s | (%s)" : "%s: %s: %s";
		return String.format(pattern, location, severity, message, link);
	}

	private String formatSecondaryFindingLocation(IdeFinding finding, IdeLineRange secondaryLineRange) {
		String location = formatLocation(getFindingPath(finding), secondaryLineRange);
		String severity = "note";
		String message = "... " + finding.getMessage();
		// Secondary ranges lie in the finding's own file, so the link is built from its remote
		// resource and the secondary range instead of the finding URI.
		String link = MappingUris.createUri(finding.getRemoteResource(), secondaryLineRange).toString();
		String pattern = showLinks ? "%s: %s: %-80s | (%s)" : "%s: %s: %s";
		return String.format(pattern, location, severity, message, link);
	}

	private String formatSiblingFindingLocation(IdeFinding finding, IdeSiblingLocation sibling) {
		// A sibling may lie in another file, so both the location and the link use the sibling's
		// own resources.
		String location = formatLocation(sibling.localResource().toPath(), sibling.lineRange());
		String message = "... " + finding.getMessage();
		String link = MappingUris.createUri(sibling.remoteResource(), sibling.lineRange()).toString();
		String pattern = showLinks ? "%s: note: %-80s | (%s)" : "%s: note: %s";
		return String.format(pattern, location, message, link);
	}

	private String formatLocation(Path path, IdeLineRange lineRange) {
		return String.format("%s:%d:%d", path, lineRange.getFirstLine(), 1);
	}
}
