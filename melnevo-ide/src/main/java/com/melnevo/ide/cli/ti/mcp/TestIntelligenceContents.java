package com.melnevo.ide.cli.ti.mcp;

import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.ti.IdeImpactedTestCase;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;
import java.util.Set;

/**
 * Builds MCP {@link McpSchema.TextContent} blocks for Test Intelligence results: a test-case list with a custom heading
 * and a list of partition names.
 */
public class TestIntelligenceContents {
	/**
	 * Renders impacted test cases under the given heading. Requires the list to be non-empty. Entries are rendered in
	 * the order given.
	 */
	public static McpSchema.TextContent impactedTests(String heading, List<IdeImpactedTestCase> impactedTests) {
		// Throws IllegalArgumentException on an empty list; callers check first.
		Preconditions.checkArgument(!impactedTests.isEmpty());
		return section(heading, "", impactedTests.stream().map(IdeImpactedTestCase::uniformPath).toList());
	}

	/** Renders a list of partitions under the given heading. Requires a non-empty list of partitions. */
	public static McpSchema.TextContent partitions(String heading, Set<String> partitions) {
		return partitions(heading, "", partitions);
	}

	/** Renders a list of partitions under the given heading with an introductory sentence. */
	public static McpSchema.TextContent partitions(String heading, String sentence, Set<String> partitions) {
		Preconditions.checkArgument(!partitions.isEmpty());
		// Sorting makes the output independent of the set's iteration order, e.g. {"b", "a"} lists
		// a before b.
		return section(heading, sentence, partitions.stream().sorted().toList());
	}

	/** Renders a markdown-style section with the given heading, optional body text and a bullet list. */
	private static McpSchema.TextContent section(String heading, String body, List<String> items) {
		// For example, section("H", "Intro", ["a"]) gives "## H\n\nIntro\n\n- `a`\n", and with an
		// empty body "## H\n\n- `a`\n".
		StringBuilder content = new StringBuilder("## ").append(heading).append("\n\n");
		if (!body.isEmpty()) {
			content.append(body).append("\n");
		}
		if (!items.isEmpty()) {
			// A blank line separates the body text from the bullet list, but only when both are
			// present.
			if (!body.isEmpty()) {
				content.append("\n");
			}
			for (String item : items) {
				content.append("- `").append(item).append("`\n");
			}
		}
		return new McpSchema.TextContent(content.toString());
	}
}
