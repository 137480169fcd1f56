/*
 * Exposes the impacted-test lookup as an MCP tool. It declares a JSON request record whose missing
 * fields get defaults and publishes tool metadata with an input schema generated from that record.
 * Each call builds a fresh service registry, runs FetchImpactedTestsRunner and assembles a
 * CallToolResult. That result holds a summary line, the blocks from TestIntelligenceContent and
 * any captured notifications. It is marked as an error when the capturing notification service
 * recorded errors. Invalid arguments and other runtime exceptions become error results carrying a
 * text message instead of propagating.
 */
package com.melnevo.ide.cli.ti.mcp;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;
import com.melnevo.ide.cli.mcp.commands.McpSubcommand;
import com.melnevo.ide.cli.mcp.commands.McpToolAdapterBase;
import com.melnevo.ide.cli.notification.mcp.NotificationContent;
import com.melnevo.ide.cli.notification.services.ICapturingNotificationService;
import com.melnevo.ide.cli.plugin.McpServiceRegistryBuilder;
import com.melnevo.ide.cli.ti.runners.FetchImpactedTestsRunner;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.ti.EImpactedTestsStrategy;
import com.melnevo.ide.commons.ti.IImpactedTestsFetchResult;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.spec.McpSchema;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import us.fatehi.mcp_json_schema.McpJsonSchemaUtility;

public class FetchImpactedTestsMcpToolAdapter extends McpToolAdapterBase<FetchImpactedTestsMcpToolAdapter.Request> {

	private static final String TOOL_NAME = "fetch-impacted-tests";

	/**
	 * Used both by the compact constructor and, as the string "50", by the schema default, so both
	 * stay in step.
	 */
	private static final int DEFAULT_MAX_COUNT = 50;

	protected record Request(
			@JsonProperty(required = true) @JsonPropertyDescription("File or directory within a Melnevo-mapped checkout") String path,
			@JsonProperty(defaultValue = "false") @JsonPropertyDescription("Look at the last commit on the corresponding pre-commit branch " +
					"instead of the currently checked-out branch") Boolean onPreCommitBranch,
			@JsonProperty(defaultValue = "AUTO") @JsonPropertyDescription(
					"Which strategy Melnevo should use to determine impacted tests: " +
							"`AUTO` (the default) uses `COVERAGE` if test-wise coverage is present on the " +
							"Melnevo server, falling back to `SIMILARITY` if not. " +
							"`COVERAGE` uses test-wise coverage previously uploaded to the Melnevo server. " +
							"`SIMILARITY` is based on source-code similarity and does not require recorded coverage.") EImpactedTestsStrategy strategy,
			@JsonPropertyDescription("Only consider test-wise coverage from these partitions on the Melnevo server. " +
					"Defaults to all partitions.") List<String> onlyPartitions,
			@JsonProperty(defaultValue = "" + DEFAULT_MAX_COUNT) @JsonPropertyDescription(
					"Maximum number of impacted tests to return, sorted by their likely impact.") Integer maxCount) {
		/**
		 * Replaces nulls from omitted JSON fields with the documented defaults; path gets no
		 * default and stays null if absent.
		 */
		public Request {
			onPreCommitBranch = MoreObjects.firstNonNull(onPreCommitBranch, false);
			strategy = MoreObjects.firstNonNull(strategy, EImpactedTestsStrategy.AUTO);
			onlyPartitions = MoreObjects.firstNonNull(onlyPartitions, List.of());
			maxCount = MoreObjects.firstNonNull(maxCount, DEFAULT_MAX_COUNT);
		}
	}

	public FetchImpactedTestsMcpToolAdapter(McpSubcommand mcpSubcommand, McpJsonMapper jsonMapper) {
		super(mcpSubcommand, jsonMapper, TOOL_NAME, Request.class);
	}

	@Override
	public McpSchema.Tool getTool(McpSchema.Tool.Builder builder) {
		return builder.title("Fetch impacted tests from Melnevo")
				.description(
						"Asks the Melnevo server which tests are impacted by the last commit on the currently " +
								"checked-out branch and returns their names.")
				.annotations(
						new McpSchema.ToolAnnotations("Fetch impacted tests", true, false, true, true, false))
				.inputSchema(jsonMapper, McpJsonSchemaUtility.inputSchema(Request.class))
				.build();
	}

	@Override
	protected McpSchema.CallToolResult handleCall(Request request) {
		try {
			// Resolving the path first means a malformed path raises InvalidPathException, an
			// IllegalArgumentException, and is reported as an invalid parameter.
			var resource = toResourceReference(request.path());
			var onPreCommitBranch = request.onPreCommitBranch();
			var strategy = request.strategy();
			// Duplicate partition names collapse here, while a null entry throws a
			// NullPointerException that lands in the RuntimeException branch.
			var onlyPartitions = ImmutableSet.copyOf(request.onlyPartitions());
			var maxCount = request.maxCount();

			// The registry is rebuilt per call; server and client options come from the MCP
			// subcommand, while notification and mapping services take no options here.
			var serviceRegistry =
					new McpServiceRegistryBuilder()
							.withPluginServices()
							.withNotificationServices()
							.withVcsServices()
							.withServersServices(mcpSubcommand.getServersOptions())
							.withMappingServices()
							.withClientServices(mcpSubcommand.getClientOptions())
							.build();

			// Notifications captured by this service during the run decide isError and are
			// appended as the last content block.
			var notificationService = serviceRegistry.getService(ICapturingNotificationService.class);
			var runner = new FetchImpactedTestsRunner(serviceRegistry);
			var result = runner.execute(resource, onPreCommitBranch, strategy, onlyPartitions, maxCount);

			// isError is read after execute, so an error notified during the run marks the result
			// failed even when the runner returned a success.
			var toolResult =
					McpSchema.CallToolResult.builder()
							.isError(notificationService.hasErrorsNotified());
			// Content order is fixed: summary first, then test-intelligence blocks, then the
			// optional notifications block.
			toolResult.addContent(getSummaryContent(result));
			TestIntelligenceContent.getTestIntelligenceBlocks(result).forEach(toolResult::addContent);
			NotificationContent.getNotificationsBlock(notificationService.getNotifications())
					.ifPresent(toolResult::addContent);
			return toolResult.build();
		} catch (IllegalArgumentException e) {
			return McpSchema.CallToolResult.builder().isError(true)
					.addTextContent("Invalid parameter: " + e.getMessage()).build();
		} catch (RuntimeException e) {
			return McpSchema.CallToolResult.builder().isError(true)
					.addTextContent("Failed to retrieve impacted tests: " + e.getMessage()).build();
		}
	}

	private ResourceReference toResourceReference(String pathName) {
		var path = Paths.get(pathName);
		// A path that does not exist is not a directory and is therefore treated as a file;
		// relative paths resolve against the working directory.
		if (Files.isDirectory(path)) {
			return ResourceReference.forFolder(path.toAbsolutePath().toUri());
		} else {
			return ResourceReference.forFile(path.toAbsolutePath().toUri());
		}
	}

	private static McpSchema.TextContent getSummaryContent(
			IImpactedTestsFetchResult result) {
		// Computed for every variant, including Failure, whose text does not use it.
		var testCount = result.impactedTests().size();
		return switch (result) {
			case IImpactedTestsFetchResult.Failure ignore -> new McpSchema.TextContent(
					"Failed to retrieve impacted tests");
			// Fallback and explicit similarity differ only in wording, e.g. three tests by
			// fallback give "Successfully retrieved 3 impacted tests (based on `SIMILARITY`
			// fallback strategy)".
			case IImpactedTestsFetchResult.SimilarityBasedSuccess similarityBasedSuccess ->
					similarityBasedSuccess.isFallback() ? new McpSchema.TextContent(
							"Successfully retrieved %d impacted tests (based on `SIMILARITY` fallback strategy)"
									.formatted(testCount)) :
							new McpSchema.TextContent(
									"Successfully retrieved %d impacted tests (based on `SIMILARITY` strategy)"
											.formatted(testCount));
			case IImpactedTestsFetchResult.CoverageBasedSuccess coverageBasedSuccess ->
					new McpSchema.TextContent(
							"Successfully retrieved %d impacted tests (based on COVERAGE strategy)"
									.formatted(testCount));
		};
	}
}
