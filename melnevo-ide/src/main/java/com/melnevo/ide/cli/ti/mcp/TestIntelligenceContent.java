/*
 * Turns an impacted-tests fetch result into Markdown text blocks for MCP tool results. A failure
 * yields no blocks, and a similarity result always yields the impacted-tests list. A coverage
 * result yields an optional tests list plus an optional partition-problem block. Blocks travel as
 * Optional values, so empty ones drop out and a coverage result can give zero, one or two blocks.
 */
package com.melnevo.ide.cli.ti.mcp;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.ti.IImpactedTestsFetchResult;
import com.melnevo.ide.commons.ti.IdeImpactedTestCase;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public class TestIntelligenceContent {

	public static List<McpSchema.TextContent> getTestIntelligenceBlocks(
			IImpactedTestsFetchResult result) {
		return switch (result) {
			case IImpactedTestsFetchResult.Failure ignored -> List.of();
			case IImpactedTestsFetchResult.SimilarityBasedSuccess similaritySuccess ->
					getImpactedTestsBlock(similaritySuccess.impactedTests(), true).stream().toList();
			case IImpactedTestsFetchResult.CoverageBasedSuccess coverageSuccess ->
					Stream.of(
									getImpactedTestsBlock(coverageSuccess.impactedTests(),
											!coverageSuccess.queriedPartitions().isEmpty()),
									getCoveragePartitionsBlock(coverageSuccess))
							.flatMap(Optional::stream)
							.toList();
		};
	}

	private static Optional<McpSchema.TextContent> getImpactedTestsBlock(
			ImmutableList<IdeImpactedTestCase> impactedTests, boolean showEmpty) {
		// A block is skipped only when the list is empty and showEmpty is false.
		if (impactedTests.isEmpty() && !showEmpty) {
			return Optional.empty();
		}

		var block = new StringBuilder();
		block.append("## Impacted Tests\n\n");

		if (impactedTests.isEmpty()) {
			block.append("No impacted tests\n");
		}

		// For an empty list nothing is appended, leaving just the heading and "No impacted tests".
		appendList(impactedTests.stream().map(IdeImpactedTestCase::uniformPath).toList(), block);

		return Optional.of(new McpSchema.TextContent(block.toString()));
	}

	private static Optional<McpSchema.TextContent> getCoveragePartitionsBlock(
			IImpactedTestsFetchResult.CoverageBasedSuccess result) {
		var block = new StringBuilder();

		// Only the first matching condition writes a block, mirroring the order of the CLI
		// notices.
		if (result.serverPartitions().isEmpty()) {
			block.append("## No Coverage Partitions\n\n");
			block.append("No test-wise coverage partitions are present on the Melnevo server.\n");
			block.append("Consider using the `SIMILARITY` strategy instead.\n");

		} else if (result.queriedPartitions().isEmpty()) {
			block.append("## Unknown Coverage Partitions\n\n");
			block.append("None of the selected test-wise coverage partitions are present " +
					"on the Melnevo server.\n");
			block.append("Available partitions:\n\n");
			appendList(result.serverPartitions().stream().sorted().toList(), block);

		} else if (!result.unknownPartitions().isEmpty()) {
			block.append("## Missing Coverage Partitions\n\n");
			block.append("Not all of the selected test-wise coverage partitions are present " +
					"on the Melnevo server.\n");
			appendList(result.unknownPartitions().stream().sorted().toList(), block);
		}

		// Empty when every requested partition exists on the server, so no partition block is
		// produced.
		if (block.isEmpty()) {
			return Optional.empty();
		}

		return Optional.of(new McpSchema.TextContent(block.toString()));
	}

	private static void appendList(List<String> result, StringBuilder block) {
		for (String unknownPartition : result) {
			// Each entry becomes a Markdown bullet in backticks, e.g. "a" gives "- `a`".
			block.append("- `").append(unknownPartition).append("`\n");
		}
	}
}
