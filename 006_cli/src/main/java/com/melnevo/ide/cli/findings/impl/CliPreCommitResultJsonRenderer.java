/*
 * Collects the findings from every fetch result, sorts them by file path, then primary line range,
 * then message, and prints each one as a single line of JSON. The file-specific warnings are
 * printed after all findings, also one JSON line each. Each finding and warning is first copied
 * into a small export object whose @JsonProperty fields set the output keys. Its constant type
 * field lets a reader of the stream tell finding lines from warning lines. PrintWriter does not
 * throw on failed writes, so render checks for errors only once everything has been attempted.
 */
package com.melnevo.ide.cli.findings.impl;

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
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Renders the {@link FindingsFetchSuccess} into the JSON format used by the Melnevo Pre-Commit CLI Command in the
 * VsCode Extension.
 */
public class CliPreCommitResultJsonRenderer implements IFindingsFetchSuccessRenderer {

	/**
	 * Shared destination for every line written by render; any output already buffered in it is
	 * mixed with these lines.
	 */
	private final PrintWriter writer;

	public CliPreCommitResultJsonRenderer(PrintWriter writer) {
		this.writer = Objects.requireNonNull(writer);
	}

	@Override
	public void render(List<FindingsFetchSuccess> results) throws IOException {
		// The explicit Function casts fix the key type for each thenComparing step. Sorting uses
		// the raw message, not the plain-text one that is exported, so two findings in the same
		// file with the same line range are ordered by their original Markdown text.
		List<IdeFinding> ideFindings = results.stream().flatMap(result -> result.getFindings().stream())
				.sorted(Comparator.comparing(CliPreCommitResultJsonRenderer::getFindingPath)
						.thenComparing((Function<IdeFinding, IdeLineRange>) IdeFinding::getPrimaryLineRange)
						.thenComparing((Function<IdeFinding, String>) IdeFinding::getMessage))
				.toList();
		List<MelnevoDevFindingExport> ideFindingExportObjects = buildFindingExportObjects(ideFindings);
		for (MelnevoDevFindingExport finding : ideFindingExportObjects) {
			// println adds a line break after each serialized finding, so the output holds one
			// JSON document per line.
			writer.println(JsonUtils.serialize(finding));
		}

		// Warnings are not sorted: they keep the order of the results list and of each result's
		// own warning list.
		List<FileAnalysisWarning> warnings = results.stream()
				.flatMap(result -> result.getFileSpecificWarnings().stream())
				.toList();

		List<MelnevoDevWarningExport> warningExportObjects = buildWarningExportObjects(warnings);
		for (MelnevoDevWarningExport warning : warningExportObjects) {
			writer.println(JsonUtils.serialize(warning));
		}

		// checkError flushes the writer and reports whether any earlier write failed, so one
		// failure anywhere above surfaces here as a single IOException.
		if (writer.checkError()) {
			throw new IOException("I/O error occurred");
		}
	}

	/**
	 * Primary sort key. Path compares lexicographically by its string form, so "a/b.java" sorts
	 * before "a/c.java".
	 */
	private static Path getFindingPath(IdeFinding finding) {
		return finding.getLocalResource().toPath();
	}

	private static List<MelnevoDevWarningExport> buildWarningExportObjects(List<FileAnalysisWarning> warnings) {
		List<MelnevoDevWarningExport> exportRepresentations = new ArrayList<>();
		for (FileAnalysisWarning warning : warnings) {
			exportRepresentations.add(new MelnevoDevWarningExport(warning.getType(),
					warning.getMessage(),
					warning.getLocalResource().toUri().toString()));
		}
		return exportRepresentations;
	}

	private static List<MelnevoDevFindingExport> buildFindingExportObjects(List<IdeFinding> findings) {
		List<MelnevoDevFindingExport> exportRepresentations = new ArrayList<>();
		for (IdeFinding finding : findings) {
			// The exported message is plain text, while the finding itself is left unchanged.
			String message = MarkdownUtils.renderToPlainText(finding.getMessage());
			// The link is computed per finding and passed in, because the export class cannot
			// build it from the finding alone.
			String link = FindingUris.createUri(finding).toString();
			MelnevoDevFindingExport findingExport = new MelnevoDevFindingExport(finding, message, link);
			exportRepresentations.add(findingExport);
		}
		return exportRepresentations;
	}

	/**
	 * Same as {@link FileAnalysisWarning} but annotated with {@link JsonProperty} for serialization.
	 */
	@SuppressWarnings({"unused"})
	static class MelnevoDevWarningExport {

		// Fixed discriminator that marks this line as a warning rather than a finding.
		@JsonProperty
		private final EAnalysisResultType type = EAnalysisResultType.FILE_ANALYSIS_WARNING;
		@JsonProperty
		private final FileAnalysisWarning.EWarningType warningType;
		@JsonProperty
		private final String message;
		@JsonProperty
		private final String localResourceUri;

		private MelnevoDevWarningExport(FileAnalysisWarning.EWarningType warningType, String message,
				String localResourceUri) {
			this.warningType = warningType;
			this.message = message;
			this.localResourceUri = localResourceUri;
		}
	}

	/**
	 * Same as {@link IdeFinding} but annotated with {@link JsonProperty} for serialization. Also adds a findingURL
	 * field with the link to the finding.
	 */
	@SuppressWarnings({"unused"})
	static class MelnevoDevFindingExport {

		private static final String FINDING_FLAGGING_BRANCH = "findingFlaggingBranch";
		// Makes the JSON key "findingURL", while the Java field is named findingUrl.
		private static final String FINDING_URL = "findingURL";
		@JsonProperty
		private final EAnalysisResultType type = EAnalysisResultType.FINDING;
		@JsonProperty
		private final String id;
		@JsonProperty
		private final EAssessment assessment;
		@JsonProperty
		private final String message;
		@JsonProperty
		private final String group;
		@JsonProperty
		private final String category;
		@JsonProperty
		private final String typeId;
		@JsonProperty
		private final IdeLineRange primaryLineRange;
		// Holds null when the finding's flagging-branch Optional is empty.
		@JsonProperty
		private final @Nullable String findingFlaggingBranch;
		@JsonProperty
		private final String localResourceUri;
		@JsonProperty(FINDING_URL)
		private final String findingUrl;

		// The message parameter replaces finding.getMessage() in the output, so callers must pass
		// the already converted text.
		private MelnevoDevFindingExport(IdeFinding finding, String message, String findingUrl) {
			this.id = finding.getId();
			this.assessment = finding.getAssessment();
			this.message = message;
			this.group = finding.getGroup();
			this.category = finding.getCategory();
			this.typeId = finding.getTypeId();
			this.primaryLineRange = finding.getPrimaryLineRange();
			this.findingFlaggingBranch = finding.getFindingFlaggingBranch().orElse(null);
			this.localResourceUri = finding.getLocalResource().toUri().toString();
			this.findingUrl = findingUrl;
		}
	}
}
