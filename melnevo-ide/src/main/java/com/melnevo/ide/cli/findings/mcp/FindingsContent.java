/*
 * Renders the findings of one or more fetch results as a markdown block for MCP tool output. The
 * findings are flattened across results, sorted by display path and listed with assessment,
 * message, location, category and group. Locations join each highlighted line range, shown as a
 * line, a span or the whole file.
 */
package com.melnevo.ide.cli.findings.mcp;

import com.melnevo.ide.commons.findings.FindingsFetchSuccess;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.IdeLineRange;

import io.modelcontextprotocol.spec.McpSchema;

import java.text.MessageFormat;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class FindingsContent {

    /** Formats the findings from all the given results as a markdown list, sorted by location. */
    public static Optional<McpSchema.TextContent> getFindingsBlock(List<FindingsFetchSuccess> results) {
        var findings = results.stream()
                .flatMap(result -> result.getFindings().stream())
                .sorted(Comparator.comparing(finding -> finding.getLocalResource().toDisplayString()))
                .toList();
        // No block is returned rather than an empty heading, so callers can skip adding content.
        if (findings.isEmpty()) {
            return Optional.empty();
        }

        var findingsBlock = new StringBuilder("## Findings\n\n");
        for (IdeFinding finding : findings) {
            findingsBlock.append("""
                    - **[%s]** %s
                      - Location: %s
                      - Category: %s
                      - Group: %s
                    """.formatted(finding.getAssessment(), finding.getMessage(), formatLocation(finding),
                    finding.getCategory(), finding.getGroup()));
        }
        return Optional.of(new McpSchema.TextContent(findingsBlock.toString()));
    }

    private static String formatLocation(IdeFinding finding) {
        var path = finding.getLocalResource().toDisplayString();
        // Several ranges are joined with commas, for example `Foo.java`:3, 10-12.
        var lineRanges = finding.getHighlightedLineRanges().stream()
                .map(FindingsContent::asDisplayString)
                .collect(Collectors.joining(", "));
        return String.format("`%s`:%s", path, lineRanges);
    }

    private static String asDisplayString(IdeLineRange range) {
        // An unspecified range reads as "whole file". A single line shows just its number, such as
        // 7. Otherwise the first and last lines appear, such as 10-12.
        if (range.isUnspecified()) {
            return "whole file";
        }
        if (range.isSingleLine()) {
            return String.valueOf(range.getFirstLine());
        }
        return range.getFirstLine() + "-" + range.getLastLine();
    }
}
