/*
 * Exposes an MCP tool that opens a local path in a browser on the Melnevo server. The tool turns
 * the path into a file or folder reference, builds a fresh service registry and runs
 * OpenInBrowserRunner with it. It then reads the outcome back from the capturing notification
 * service in that registry. Runtime failures become error results instead of propagating.
 */
package com.melnevo.ide.cli.mappings.mcp;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.google.common.collect.ImmutableList;
import com.melnevo.ide.cli.mappings.runners.OpenInBrowserRunner;
import com.melnevo.ide.cli.mcp.commands.McpSubcommand;
import com.melnevo.ide.cli.mcp.commands.McpToolAdapterBase;
import com.melnevo.ide.cli.notification.mcp.NotificationContents;
import com.melnevo.ide.cli.notification.services.ICapturingNotificationService;
import com.melnevo.ide.cli.plugin.McpServiceRegistryBuilder;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.plugin.IServiceRegistry;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.spec.McpSchema.CallToolResult;
import io.modelcontextprotocol.spec.McpSchema.TextContent;
import io.modelcontextprotocol.spec.McpSchema.Tool;
import io.modelcontextprotocol.spec.McpSchema.ToolAnnotations;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * MCP tool that opens a local file or directory on the Melnevo server in a browser. The tool
 * call returns problems as error results and does not throw them.
 */
public class OpenInBrowserMcpToolAdapter extends McpToolAdapterBase<OpenInBrowserMcpToolAdapter.Request> {

	/**
	 * Handed to the base class as the tool's identifier.
	 */
	private static final String TOOL_NAME = "open-in-browser";

	/** Parameters of the MCP tool call. */
	protected record Request(@JsonProperty(required = true)
	@JsonPropertyDescription("File or directory to open") String path,
	                         @JsonPropertyDescription("Line number to highlight in a file (one-based, files only)")
	                         Integer line,
	                         @JsonProperty(defaultValue = "false")
	                         @JsonPropertyDescription("Open on pre-commit branch instead of currently checked-out branch")
	                         boolean openOnPreCommitBranch) {
	}

	public OpenInBrowserMcpToolAdapter(McpSubcommand mcpSubcommand, McpJsonMapper jsonMapper) {
		super(mcpSubcommand, jsonMapper, TOOL_NAME, Request.class);
	}

	@Override
	public Tool getTool(Tool.Builder builder) {
		// The hints mark a call as able to change state but not destructive, as not idempotent,
		// and as reaching outside the local workspace.
		return builder.title("Browse on Melnevo server")
				.description("Opens a file or directory on the Melnevo server in a Web browser")
				.annotations(ToolAnnotations.builder()
						.title("Browse on Melnevo server")
						.readOnlyHint(false)
						.destructiveHint(false)
						.idempotentHint(false)
						.openWorldHint(true)
						.returnDirect(true)
						.build())
				.build();
	}

	@Override
	protected CallToolResult handleCall(Request request) {
		try {
			ResourceReference resource = toResourceReference(request.path());
			// A missing line becomes 0, which the runner treats as "no highlight": an omitted line
			// yields IdeLineRange.unspecified().
			int line = request.line() != null ? request.line() : 0;
			boolean openOnPreCommitBranch = request.openOnPreCommitBranch();

			// A new registry is built per call. The runner and the notification lookup share it,
			// so the capturing service queried afterwards is the one that was passed along to the
			// runner's task.
			IServiceRegistry serviceRegistry = createServiceRegistry();
			ICapturingNotificationService notificationService = serviceRegistry
					.getService(ICapturingNotificationService.class);
			OpenInBrowserRunner runner = new OpenInBrowserRunner(serviceRegistry, ENotificationCause.DIRECT);
			runner.execute(List.of(resource), line, openOnPreCommitBranch);

			// The error flag comes from hasErrorsNotified(), while the summary text is derived
			// separately from the severities of the captured notifications.
			var toolResult = CallToolResult.builder().isError(notificationService.hasErrorsNotified());
			toolResult.addContent(getSummaryContent(notificationService.getNotifications()));
			// Detailed notification content is appended only when NotificationContents produces
			// some.
			NotificationContents.getNotificationsContent(notificationService.getNotifications())
					.ifPresent(toolResult::addContent);
			return toolResult.build();
		} catch (RuntimeException e) {
			return CallToolResult.builder().isError(true)
					.addTextContent("Failed to open in browser: " + e.getMessage()).build();
		}
	}

	@Override
	public IServiceRegistry createServiceRegistry() {
		// Browser, VCS, mapping and notification services are included, and server connections
		// come from the subcommand's server options.
		return new McpServiceRegistryBuilder().withPluginServices().withNotificationServices().withBrowserServices()
				.withVcsServices().withServersServices(mcpSubcommand.getServersOptions()).withMappingServices()
				.build();
	}

	private ResourceReference toResourceReference(String pathName) {
		Path path = Paths.get(pathName);
		// Files.isDirectory is false for a path that does not exist, so a missing path is treated
		// as a file and may receive a line highlight.
		if (Files.isDirectory(path)) {
			// Relative paths are resolved against the process's working directory before being
			// turned into URIs.
			return ResourceReference.forFolder(path.toAbsolutePath().toUri());
		} else {
			return ResourceReference.forFile(path.toAbsolutePath().toUri());
		}
	}

	private static TextContent getSummaryContent(
			ImmutableList<ICapturingNotificationService.CapturedNotification> notifications) {
		// Any ERROR-severity notification selects the failure summary, and an empty list selects
		// the success text.
		boolean hasErrors = notifications.stream()
				.anyMatch(n -> n.severity() == ENotificationSeverity.ERROR);
		if (hasErrors) {
			return new TextContent("Failed to open resource in browser");
		} else {
			return new TextContent("Successfully opened resource in browser");
		}
	}
}
