/*
 * Exposes impacted-test fetching as an MCP tool using the same FetchImpactedTestsRunner as the
 * command line. handleCall fills defaults through the Request record, builds a fresh service
 * registry, runs the query with the DIRECT notification cause, and renders the result as text
 * contents followed by any captured notifications. The overloaded getContents methods pick the
 * wording for each result type and rely on TestIntelligenceContents to render the lists.
 * Exceptions are turned into error results instead of being thrown to the MCP caller.
 */
package com.melnevo.ide.cli.ti.mcp;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;
import com.melnevo.ide.cli.mcp.commands.McpSubcommand;
import com.melnevo.ide.cli.mcp.commands.McpToolAdapterBase;
import com.melnevo.ide.cli.notification.mcp.NotificationContents;
import com.melnevo.ide.cli.notification.services.ICapturingNotificationService;
import com.melnevo.ide.cli.plugin.McpServiceRegistryBuilder;
import com.melnevo.ide.cli.ti.runners.FetchImpactedTestsRunner;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.ti.EImpactedTestsStrategy;
import com.melnevo.ide.commons.ti.IImpactedTestsFetchResult;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.spec.McpSchema;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** A {@link McpToolAdapterBase} that retrieves the impacted tests from Melnevo. */
public class FetchImpactedTestsMcpToolAdapter extends McpToolAdapterBase<FetchImpactedTestsMcpToolAdapter.Request> {

	private static final String TOOL_NAME = "fetch-impacted-tests";

	/**
	 * Used when the caller omits maxCount, so MCP calls are capped at 50 tests, whereas the
	 * command line passes -1 by default.
	 */
	private static final int DEFAULT_MAX_COUNT = 50;

	public FetchImpactedTestsMcpToolAdapter(McpSubcommand mcpSubcommand, McpJsonMapper jsonMapper) {
		super(mcpSubcommand, jsonMapper, TOOL_NAME, Request.class);
	}

	@Override
	public McpSchema.Tool getTool(McpSchema.Tool.Builder builder) {
		// The hints declare the tool read-only and idempotent, and open-world because it contacts
		// the Melnevo server.
		return builder
				.title("Fetch impacted tests from Melnevo")
				.description(
						"Asks the Melnevo server which tests are impacted by the last commit on the currently checked-out branch and returns their names.")
				.annotations(McpSchema.ToolAnnotations.builder()
						.title("Fetch impacted tests")
						.readOnlyHint(true)
						.destructiveHint(false)
						.idempotentHint(true)
						.openWorldHint(true)
						.returnDirect(false)
						.build())
				.build();
	}

	@Override
	protected McpSchema.CallToolResult handleCall(Request request) {
		try {
			// An unparsable path makes Paths.get throw InvalidPathException, a subclass of
			// IllegalArgumentException, so the caller gets an "Invalid parameter" result.
			ResourceReference resourceReference = toResourceReference(request.path());
			boolean onPreCommitBranch = request.onPreCommitBranch();
			EImpactedTestsStrategy strategy = request.strategy();
			// Copying into a set drops duplicate partition names from the request.
			ImmutableSet<String> onlyPartitions = ImmutableSet.copyOf(request.onlyPartitions());
			int maxCount = request.maxCount();

			// Each call builds its own registry, and the capturing notification service comes from
			// it, so the service's errors feed this call's error flag.
			IServiceRegistry serviceRegistry = createServiceRegistry();
			ICapturingNotificationService notificationService =
					serviceRegistry.getService(ICapturingNotificationService.class);

			FetchImpactedTestsRunner runner = new FetchImpactedTestsRunner(serviceRegistry,
					ENotificationCause.DIRECT);
			IImpactedTestsFetchResult result = runner.execute(resourceReference, onPreCommitBranch,
					strategy, onlyPartitions, maxCount);

			// An empty set of queried partitions covers both an empty server and a selection that
			// matched nothing; both count as errors, while unknown extra partitions and the
			// similarity fallback do not.
			boolean hadProblemWithPartitions =
					result instanceof IImpactedTestsFetchResult.CoverageBasedSuccess coverage
							&& coverage.queriedPartitions().isEmpty();
			McpSchema.CallToolResult.Builder resultBuilder = McpSchema.CallToolResult.builder()
					.isError(notificationService.hasErrorsNotified() || hadProblemWithPartitions);
			// Result contents come first and captured notifications are appended after them.
			getContents(result).forEach(resultBuilder::addContent);

			NotificationContents.getNotificationsContent(notificationService.getNotifications())
					.ifPresent(resultBuilder::addContent);

			return resultBuilder.build();
		} catch (IllegalArgumentException e) {
			return McpSchema.CallToolResult.builder()
					.isError(true)
					.addTextContent("Invalid parameter: " + e.getMessage())
					.build();
		} catch (RuntimeException e) {
			return McpSchema.CallToolResult.builder()
					.isError(true)
					.addTextContent("Failed to retrieve impacted tests: " + e.getMessage())
					.build();
		}
	}

	@Override
	public IServiceRegistry createServiceRegistry() {
		return new McpServiceRegistryBuilder()
				.withPluginServices()
				.withNotificationServices()
				.withVcsServices()
				.withServersServices(mcpSubcommand.getServersOptions())
				.withMappingServices()
				.withClientServices(mcpSubcommand.getClientOptions())
				.build();
	}

	/** A {@linkplain ResourceReference} determined by a path to a file or folder. */
	private ResourceReference toResourceReference(String pathName) {
		// Relative paths resolve against the process working directory; a path that is not an
		// existing directory, including one that does not exist, becomes a file reference.
		Path path = Paths.get(pathName);
		if (Files.isDirectory(path)) {
			return ResourceReference.forFolder(path.toAbsolutePath().toUri());
		} else {
			return ResourceReference.forFile(path.toAbsolutePath().toUri());
		}
	}

	private static List<McpSchema.TextContent> getContents(IImpactedTestsFetchResult fetchResult) {
		// The switch has no default branch, so these three cases must cover every result type; a
		// new result type needs a new case here.
		return switch (fetchResult) {
			case IImpactedTestsFetchResult.CoverageBasedSuccess coverageBasedSuccess ->
					getContents(coverageBasedSuccess);
			case IImpactedTestsFetchResult.SimilarityBasedSuccess similarityBasedSuccess ->
					getContents(similarityBasedSuccess);
			case IImpactedTestsFetchResult.Failure ignored ->
					List.of(new McpSchema.TextContent("Failed to retrieve impacted tests"));
		};
	}

	private static List<McpSchema.TextContent> getContents(IImpactedTestsFetchResult.CoverageBasedSuccess fetchSuccess) {
		List<McpSchema.TextContent> contents = new ArrayList<>();

		// An empty query result means failure. An empty server list leads to the SIMILARITY hint,
		// and otherwise the available partitions are listed.
		if (fetchSuccess.queriedPartitions().isEmpty()) {
			if (fetchSuccess.serverPartitions().isEmpty()) {
				contents.add(new McpSchema.TextContent("""
						Failed to retrieve impacted tests:
						No test-wise coverage partitions are present on the Melnevo server.
						Consider using the `SIMILARITY` strategy instead."""));
			} else {
				contents.add(new McpSchema.TextContent("""
						Failed to retrieve impacted tests:
						None of the selected coverage partitions are present on the Melnevo server."""));

				// The server list is non-empty in this branch, which satisfies the non-empty
				// precondition of partitions().
				contents.add(TestIntelligenceContents.partitions("Available Partitions", fetchSuccess.serverPartitions()));
			}
		} else {
			// The count shown is impactedTestsCount(), not the size of the returned list.
			contents.add(new McpSchema.TextContent("Successfully retrieved %d impacted tests (based on COVERAGE strategy)"
					.formatted(fetchSuccess.impactedTestsCount())));

			// The guard is needed because impactedTests() rejects an empty list through
			// checkArgument.
			if (!fetchSuccess.impactedTests().isEmpty()) {
				contents.add(TestIntelligenceContents.impactedTests("Impacted Tests", fetchSuccess.impactedTests()));
			}
			// The unknown partitions are listed only when some exist, since partitions() also
			// rejects an empty set.
			if (!fetchSuccess.unknownPartitions().isEmpty()) {
				contents.add(TestIntelligenceContents.partitions("Missing Coverage Partitions",
						"Not all of the selected test-wise coverage partitions are present on the Melnevo server:",
						fetchSuccess.unknownPartitions()));
			}
		}

		return contents;
	}

	private static List<McpSchema.TextContent> getContents(IImpactedTestsFetchResult.SimilarityBasedSuccess fetchSuccess) {
		List<McpSchema.TextContent> contents = new ArrayList<>();
		// Only the wording changes with isFallback; the count line and test list are produced
		// either way.
		if (!fetchSuccess.isFallback()) {
			contents.add(new McpSchema.TextContent("Successfully retrieved %d impacted tests (based on `SIMILARITY` strategy)"
					.formatted(fetchSuccess.impactedTestsCount())));
		} else {
			contents.add(new McpSchema.TextContent(
					"Successfully retrieved %d impacted tests (based on `SIMILARITY` fallback strategy)"
							.formatted(fetchSuccess.impactedTestsCount())));
		}
		if (!fetchSuccess.impactedTests().isEmpty()) {
			contents.add(TestIntelligenceContents.impactedTests("Impacted Tests", fetchSuccess.impactedTests()));
		}
		return contents;
	}

	protected record Request(
			@JsonProperty(required = true) @JsonPropertyDescription("File or directory within a Melnevo-mapped checkout") String path,
			@JsonProperty(defaultValue = "false") @JsonPropertyDescription("Look at the last commit on the corresponding pre-commit branch instead of the currently checked-out branch") Boolean onPreCommitBranch,
			@JsonProperty(defaultValue = "AUTO") @JsonPropertyDescription("Which strategy Melnevo should use to determine impacted tests: `AUTO` (the default) uses `COVERAGE` if test-wise coverage is present on the Melnevo server, falling back to `SIMILARITY` if not. `COVERAGE` uses test-wise coverage previously uploaded to the Melnevo server. `SIMILARITY` is based on source-code similarity and does not require recorded coverage.") EImpactedTestsStrategy strategy,
			@JsonPropertyDescription("Only consider test-wise coverage from these partitions on the Melnevo server. Defaults to all partitions.") List<String> onlyPartitions,
			@JsonProperty(defaultValue = "50") @JsonPropertyDescription("Maximum number of impacted tests to return, sorted by their likely impact.") Integer maxCount
	) {

		/**
		 * The compact constructor replaces omitted fields with defaults and keeps explicit values,
		 * so {"path": "src"} becomes onPreCommitBranch false, strategy AUTO, no partitions, and
		 * maxCount 50; path is not defaulted.
		 */
		public Request {
			onPreCommitBranch = MoreObjects.firstNonNull(onPreCommitBranch, false);
			strategy = MoreObjects.firstNonNull(strategy, EImpactedTestsStrategy.AUTO);
			onlyPartitions = MoreObjects.firstNonNull(onlyPartitions, List.of());
			maxCount = MoreObjects.firstNonNull(maxCount, DEFAULT_MAX_COUNT);
		}
	}
}
