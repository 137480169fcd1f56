/*
 * Turns the findings of one or more successful pre-commit fetches into a single Markdown block for
 * an MCP tool result. getFindingsContent merges and sorts all findings and writes one bullet per
 * finding, while formatLocation, formatSiblingLocation and asDisplayString render each path with
 * its line ranges.
 */
package com.melnevo.ide.cli.findings.mcp;

import com.melnevo.ide.commons.findings.FindingsFetchSuccess;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.IdeLineRange;
import com.melnevo.ide.commons.findings.IdeSiblingLocation;

import io.modelcontextprotocol.spec.McpSchema.TextContent;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Creates an MCP {@link TextContent} with the given precommit analysis result.
 */
public class FindingsContents {

	/**
	 * @param results the outcome of the pre-commit analysis.
	 * @return An optional findings content to be attached to the tool result.
	 */
	public static Optional<TextContent> getFindingsContent(List<FindingsFetchSuccess> results) {
		// Findings from all results are merged before sorting, so the output is ordered by display
		// path across results, not per result. The sort is stable, so findings in the same file
		// keep their incoming order.
		List<IdeFinding> findings = results.stream()
				.flatMap(result -> result.getFindings().stream())
				.sorted(Comparator.comparing(finding -> finding.getLocalResource().toDisplayString()))
				.toList();
		// When there are no findings, the result is empty, so the caller adds no findings block
		// and no heading.
		if (findings.isEmpty()) {
			return Optional.empty();
		}

		StringBuilder content = new StringBuilder("""
				## Findings
				
				""");
		for (IdeFinding finding : findings) {
			content.append("""
					- **[%s]** %s
					  - Location: %s
					  - Category: %s
					  - Group: %s
					""".formatted(finding.getAssessment(), finding.getMessage(),
					formatLocation(finding), finding.getCategory(), finding.getGroup()));
			for (IdeSiblingLocation sibling : finding.getSiblingLocations()) {
				content.append("  - Sibling: %s\n".formatted(formatSiblingLocation(sibling)));
			}
		}

		return Optional.of(new TextContent(content.toString()));
	}

	private static String formatLocation(IdeFinding finding) {
		String path = finding.getLocalResource().toDisplayString();
		String lineRanges = finding.getHighlightedLineRanges()
				.stream()
				.map(FindingsContents::asDisplayString)
				.collect(Collectors.joining(", "));
		// Highlighted ranges 3 and 7-9 render as `path`:3, 7-9. With no ranges, nothing follows
		// the colon.
		return String.format("`%s`:%s", path, lineRanges);
	}

	private static String formatSiblingLocation(IdeSiblingLocation sibling) {
		String path = sibling.localResource().toDisplayString();
		String lineRange = asDisplayString(sibling.lineRange());
		return String.format("`%s`:%s", path, lineRange);
	}

	private static String asDisplayString(IdeLineRange range) {
		if (range.isUnspecified()) {
			return "whole file";
		}
		if (range.isSingleLine()) {
			return String.valueOf(range.getFirstLine());
		}
		return range.getFirstLine() + "-" + range.getLastLine();
	}
}
