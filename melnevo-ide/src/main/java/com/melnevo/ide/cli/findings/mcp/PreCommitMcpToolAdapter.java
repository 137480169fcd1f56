/*
 * Exposes the pre-commit analysis as an MCP tool. Call arguments arrive as a Request, whose
 * compact constructor fills in defaults before handleCall runs. handleCall resolves the paths to
 * absolute file or folder references and builds a new service registry for each call. It then runs
 * PreCommitRunner and assembles a result from a summary, the findings Markdown and the captured
 * notifications. The registry's capturing notification service is the state they share: its
 * notifications decide both the error flag and the summary text.
 */
package com.melnevo.ide.cli.findings.mcp;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.melnevo.ide.cli.findings.runners.EChangeDetectionBehavior;
import com.melnevo.ide.cli.findings.runners.PreCommitRunner;
import com.melnevo.ide.cli.mcp.commands.McpSubcommand;
import com.melnevo.ide.cli.mcp.commands.McpToolAdapterBase;
import com.melnevo.ide.cli.notification.mcp.NotificationContents;
import com.melnevo.ide.cli.notification.services.ICapturingNotificationService;
import com.melnevo.ide.cli.plugin.McpServiceRegistryBuilder;
import com.melnevo.ide.commons.findings.EAssessment;
import com.melnevo.ide.commons.findings.FindingsFetchSuccess;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.plugin.IServiceRegistry;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.spec.McpSchema.CallToolResult;
import io.modelcontextprotocol.spec.McpSchema.TextContent;
import io.modelcontextprotocol.spec.McpSchema.Tool;
import io.modelcontextprotocol.spec.McpSchema.ToolAnnotations;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * An MCP tool adapter running Melnevo's pre-commit analysis and returning the resulting findings.
 */
public class PreCommitMcpToolAdapter extends McpToolAdapterBase<PreCommitMcpToolAdapter.Request> {
	/**
	 * Passed to the base class as the tool's name.
	 */
	private static final String TOOL_NAME = "pre-commit";

	public PreCommitMcpToolAdapter(McpSubcommand mcpSubcommand, McpJsonMapper jsonMapper) {
		super(mcpSubcommand, jsonMapper, TOOL_NAME, Request.class);
	}

	@Override
	public Tool getTool(Tool.Builder toolBuilder) {
		// The annotations mark the tool as changing state outside the client, because it uploads
		// files. They also say it deletes nothing, can be repeated with the same effect and
		// reaches an outside system.
		return toolBuilder.title("Perform pre-commit analysis")
				.description(
						"Uploads files to Melnevo to perform a static analysis for quality and security issues and" +
								" returns the findings.")
				.annotations(ToolAnnotations.builder()
						.title("Run pre-commit analysis")
						.readOnlyHint(false)
						.destructiveHint(false)
						.idempotentHint(true)
						.openWorldHint(true)
						.returnDirect(false)
						.build())
				.build();
	}

	/**
	 * Pre-commit analysis request.
	 *
	 * @param paths                the files or directories to upload.
	 * @param uploadScope          Upload all given files, or only those files under version control by Git or SVN
	 *                             that
	 *                             have uncommitted changes.
	 * @param severity             show only findings with this {@link EAssessment severity}.
	 * @param categories           show only findings in these categories.
	 * @param onlyPreCommitFindings show only findings introduced on the pre-commit branch (off by default).
	 */
	protected record Request(
			@JsonProperty(required = true)
			@JsonPropertyDescription("The files or directories to upload.")
			List<String> paths,
			@JsonPropertyDescription(
					"Which files to upload: `ALL` (the default) uploads all given files. `ONLY_UNCOMMITTED` uploads " +
							"only files with uncommitted changes. This requires all given files and directories" +
							" to be under version control by Git or SVN."
			)
			EUploadScope uploadScope,
			@JsonPropertyDescription("Show only findings with this severity (any severity by default).")
			EAssessment severity,
			@JsonPropertyDescription("Show only findings in these categories (any category by default).")
			List<String> categories,
			@JsonPropertyDescription("Show only findings introduced on the pre-commit branch (off by default).")
			Boolean onlyPreCommitFindings
	) {
		/**
		 * Optional JSON fields that were left out arrive as null and are replaced here. After
		 * this, handleCall never sees a null scope, category list or flag. uploadScope falls back
		 * to ALL. severity stays null, meaning any severity.
		 * paths is not defaulted.
		 */
		public Request {
			uploadScope = MoreObjects.firstNonNull(uploadScope, EUploadScope.ALL);
			categories = MoreObjects.firstNonNull(categories, List.of());
			onlyPreCommitFindings = MoreObjects.firstNonNull(onlyPreCommitFindings, false);
		}

		/**
		 * toChangeDetectionBehaviour switches over these constants with no default, so each new
		 * constant needs a case there.
		 */
		protected enum EUploadScope {ONLY_UNCOMMITTED, ALL}
	}

	@Override
	protected CallToolResult handleCall(Request request) {
		try {
			// Paths are parsed first, so a malformed path fails before any service is built.
			// Paths.get throws InvalidPathException, a subclass of IllegalArgumentException, which
			// is reported as an invalid parameter.
			ImmutableList<ResourceReference> paths = parsePaths(request.paths());
			IServiceRegistry serviceRegistry = createServiceRegistry();
			// The notification service comes from the same registry that the runner receives, so
			// this method reads what the run reported.
			ICapturingNotificationService notificationService =
					serviceRegistry.getService(ICapturingNotificationService.class);
			PreCommitRunner runner = new PreCommitRunner(serviceRegistry, ENotificationCause.DIRECT);
			ImmutableList<FindingsFetchSuccess> results =
					runner.execute(
							paths,
							toChangeDetectionBehaviour(request.uploadScope()),
							request.severity(),
							ImmutableList.copyOf(request.categories()), request.onlyPreCommitFindings());
			// The error flag follows the notifications, not the results. A run that returns
			// results is still flagged as an error if an error was notified.
			CallToolResult.Builder toolResult = CallToolResult.builder().isError(notificationService.hasErrorsNotified());
            // The summary always comes first. The findings and notification blocks follow only
            // when their helpers return a value.
            toolResult.addContent(getSummaryContent(results, notificationService.getNotifications()));
			FindingsContents.getFindingsContent(results).ifPresent(toolResult::addContent);
			NotificationContents.getNotificationsContent(notificationService.getNotifications())
					.ifPresent(toolResult::addContent);
			return toolResult.build();
		} catch (IllegalArgumentException e) {
			// This catch has to come before the broader RuntimeException clause, which would
			// otherwise also catch bad input and give it the generic message.
			return CallToolResult.builder().isError(true).addTextContent("Invalid parameter: " + e.getMessage()).build();
		} catch (IOException | RuntimeException e) {
			// Any other I/O or runtime failure becomes an error result instead of escaping the
			// tool call.
			return CallToolResult.builder()
					.isError(true)
					.addTextContent("Failed to run pre-commit analysis: " + e.getMessage())
					.build();
		}
	}

	@Override
	public IServiceRegistry createServiceRegistry() {
		// Server and client settings come from the MCP subcommand's options. Nothing from the
		// request goes into the registry.
		return new McpServiceRegistryBuilder()
				.withPluginServices()
				.withNotificationServices()
				.withFsServices(null)
				.withVcsServices()
				.withServersServices(mcpSubcommand.getServersOptions())
				.withMappingServices()
				.withClientServices(mcpSubcommand.getClientOptions())
				.withFindingsServices()
				.build();
	}

	private ImmutableList<ResourceReference> parsePaths(List<String> pathStrings) {
		ImmutableList.Builder<ResourceReference> builder = ImmutableList.builder();
		for (String pathString : pathStrings) {
			Path path = Paths.get(pathString);
			// Files.isDirectory is false for a path that does not exist, so a missing path is
			// passed on as a file reference.
			if (Files.isDirectory(path)) {
				// toAbsolutePath resolves relative paths against the process's working directory.
				builder.add(ResourceReference.forFolder(path.toAbsolutePath().toUri()));
			} else {
				builder.add(ResourceReference.forFile(path.toAbsolutePath().toUri()));
			}
		}
		return builder.build();
	}

	private EChangeDetectionBehavior toChangeDetectionBehaviour(Request.EUploadScope uploadScope) {
        // ALL turns off change detection, so every given file is uploaded. ONLY_UNCOMMITTED asks
        // the runner to keep only files with uncommitted changes.
        return switch (uploadScope) {
            case ONLY_UNCOMMITTED -> EChangeDetectionBehavior.ONLY_UNCOMMITTED_CHANGES;
            case ALL -> EChangeDetectionBehavior.NO_CHANGE_DETECTION;
        };
    }

    private static TextContent getSummaryContent(ImmutableList<FindingsFetchSuccess> results, ImmutableList<ICapturingNotificationService.CapturedNotification> notifications) {
        // Only notifications with ERROR severity count as a failure, so warnings still produce the
        // success summary.
        boolean hasErrors =
                notifications.stream().anyMatch(notification -> notification.severity() == ENotificationSeverity.ERROR);
        if (hasErrors) {
            return new TextContent("Pre-commit analysis failed");
        } else {
            // Findings are counted over all results. For example, results with 2 and 3 findings
            // give "Found 5 findings.".
            int totalFindings = results.stream().mapToInt(result -> result.getFindings().size()).sum();
            return new TextContent(
                    String.format("Pre-commit analysis completed successfully. Found %d findings.", totalFindings));
        }
    }
}
