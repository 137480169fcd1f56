/*
 * Writes fetched findings and file-specific analysis warnings as JSON Lines: one serialized object
 * per line, sent to the supplied writer. render first gathers the findings of every result and
 * sorts them by local path, primary line range and message. It converts each finding into a
 * MelnevoDevFindingExport with a plain-text message and a finding link, and prints them. It then
 * prints the warnings of all results as MelnevoDevWarningExport objects. Every object carries a
 * constant type property, so a consumer can tell finding lines from warning lines.
 */
package com.melnevo.ide.cli.findings.impl;

import static java.util.Comparator.comparing;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.ide.commons.findings.EAnalysisResultType;
import com.melnevo.ide.commons.findings.EAssessment;
import com.melnevo.ide.commons.findings.FileAnalysisWarning;
import com.melnevo.ide.commons.findings.FindingUris;
import com.melnevo.ide.commons.findings.FindingsFetchSuccess;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.IdeLineRange;
import com.melnevo.ide.commons.util.JsonUtils;
import com.melnevo.ide.commons.util.markdown.MarkdownUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Output pre-commit findings in a machine-readable format
 */
public class CliPreCommitResultJsonRenderer implements IFindingsFetchSuccessRenderer {

	/**
	 * Destination for every JSON line; this class never closes it.
	 */
	private final PrintWriter writer;

	public CliPreCommitResultJsonRenderer(PrintWriter writer) {
		this.writer = Objects.requireNonNull(writer);
	}

	@Override
	public void render(List<FindingsFetchSuccess> results) throws IOException {
		// Sorting across all results gives one file-grouped order, however the findings were split
		// over results; ties on path fall back to the primary line range, then to the raw message
		// text.
		List<IdeFinding> ideFindings = results
				.stream()
				.flatMap(result -> result.getFindings().stream())
				.sorted(comparing(CliPreCommitResultJsonRenderer::getFindingPath)
						.thenComparing(IdeFinding::getPrimaryLineRange)
						.thenComparing(IdeFinding::getMessage))
				.toList();

		// All findings are printed before any warning, so a line-by-line consumer sees every
		// finding object first.
		for (MelnevoDevFindingExport finding : buildFindingExportObjects(ideFindings)) {
			writer.println(JsonUtils.serialize(finding));
		}


		// Warnings are not sorted: they keep the order of the results and, within each result, the
		// order getFileSpecificWarnings returns.
		List<FileAnalysisWarning> warnings = results.stream().flatMap(result -> result.getFileSpecificWarnings().stream()).toList();
		for (MelnevoDevWarningExport warning : buildWarningExportObjects(warnings)) {
			writer.println(JsonUtils.serialize(warning));
		}

		// PrintWriter swallows I/O failures, so checkError is the only way to notice them; it is
		// checked once after all lines were attempted, so a failure midway is reported only at the
		// end.
		if (writer.checkError()) {
			throw new IOException("I/O error occurred");
		}
	}

	private static Path getFindingPath(IdeFinding finding) {
		return finding.getLocalResource().toPath();
	}

	/**
	 * Keeps input order and exports the local resource as a URI string rather than a path.
	 */
	private static List<MelnevoDevWarningExport> buildWarningExportObjects(List<FileAnalysisWarning> warnings) {
		List<MelnevoDevWarningExport> exportRepresentations = new ArrayList<>();
		for (FileAnalysisWarning warning : warnings) {
			exportRepresentations.add(new MelnevoDevWarningExport(
					warning.getType(),
					warning.getMessage(),
					warning.getLocalResource().toUri().toString()
			));
		}
		return exportRepresentations;

	}

	/**
	 * The message is rendered from Markdown to plain text here, while the sort in render used the
	 * raw getMessage value, so ties are ordered by the Markdown source rather than by the printed
	 * text.
	 */
	private static List<MelnevoDevFindingExport> buildFindingExportObjects(List<IdeFinding> findings) {
		List<MelnevoDevFindingExport> exportRepresentations = new ArrayList<>();
		for (IdeFinding finding : findings) {
			String message = MarkdownUtils.renderToPlainText(finding.getMessage());
			String link = FindingUris.createUri(finding).toString();
			MelnevoDevFindingExport findingExport = new MelnevoDevFindingExport(finding, message, link);
			exportRepresentations.add(findingExport);
		}
		return exportRepresentations;
	}

	/**
	 * JSON shape of a file-specific warning; type is fixed to FILE_ANALYSIS_WARNING to set these
	 * lines apart from finding lines in the same output.
	 */
	static class MelnevoDevWarningExport {

		@JsonProperty("type")
		private final EAnalysisResultType type = EAnalysisResultType.FILE_ANALYSIS_WARNING;
		@JsonProperty("warningType")
		private final FileAnalysisWarning.EWarningType warningType;
		@JsonProperty("message")
		private final String message;
		@JsonProperty("localResourceUri")
		private final String localResourceUri;

		private MelnevoDevWarningExport(FileAnalysisWarning.EWarningType warningType, String message, String localResourceUri) {
			this.warningType = warningType;
			this.message = message;
			this.localResourceUri = localResourceUri;
		}
	}

	/**
	 * JSON shape of one finding; the constants below fix the JSON key of each field.
	 */
	static class MelnevoDevFindingExport {

		private static final String TYPE_PROPERTY = "type";
		private static final String ID_PROPERTY = "id";
		private static final String ASSESSMENT_PROPERTY = "assessment";
		private static final String MESSAGE_PROPERTY = "message";
		private static final String GROUP_PROPERTY = "group";
		private static final String CATEGORY_PROPERTY = "category";
		private static final String TYPE_ID_PROPERTY = "typeId";
		private static final String PRIMARY_LINE_RANGE_PROPERTY = "primaryLineRange";
		private static final String FINDING_FLAGGING_BRANCH = "findingFlaggingBranch";
		private static final String LOCAL_RESOURCE_PROPERTY = "localResourceUri";
		private static final String FINDING_URL = "findingURL";

		@JsonProperty(TYPE_PROPERTY)
		private final EAnalysisResultType type = EAnalysisResultType.FINDING;
		@JsonProperty(ID_PROPERTY)
		private final String id;
		@JsonProperty(ASSESSMENT_PROPERTY)
		private final EAssessment assessment;
		@JsonProperty(MESSAGE_PROPERTY)
		private final String message;
		@JsonProperty(GROUP_PROPERTY)
		private final String group;
		@JsonProperty(CATEGORY_PROPERTY)
		private final String category;
		@JsonProperty(TYPE_ID_PROPERTY)
		private final String typeId;
		@JsonProperty(PRIMARY_LINE_RANGE_PROPERTY)
		private final IdeLineRange primaryLineRange;
		@JsonProperty(FINDING_FLAGGING_BRANCH)
		private final @Nullable String findingFlaggingBranch;
		@JsonProperty(LOCAL_RESOURCE_PROPERTY)
		private final String localResourceUri;
		@JsonProperty(FINDING_URL)
		private final String findingUrl;

		private MelnevoDevFindingExport(IdeFinding finding, String message, String findingUrl) {
			this.id = finding.getId();
			this.assessment = finding.getAssessment();
			this.message = message;
			this.group = finding.getGroup();
			this.category = finding.getCategory();
			this.typeId = finding.getTypeId();
			this.primaryLineRange = finding.getPrimaryLineRange();
			// An absent flagging branch is stored as null instead of an Optional, which is why the
			// field is marked Nullable.
			this.findingFlaggingBranch = finding.getFindingFlaggingBranch().orElse(null);
			// Exported as a URI string, such as a file: URI, not as the plain path that render
			// sorts by.
			this.localResourceUri = finding.getLocalResource().toUri().toString();
			this.findingUrl = findingUrl;
		}
	}

}
