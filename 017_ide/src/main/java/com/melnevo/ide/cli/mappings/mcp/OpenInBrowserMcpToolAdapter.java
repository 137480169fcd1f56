/*
 * Exposes open-in-browser as an MCP tool. Each call converts the JSON request into a resource
 * reference, a line and a pre-commit flag. It builds a fresh service registry whose server
 * settings come from environment variables and runs the same OpenInBrowserRunner as the
 * command-line subcommand. The outcome is returned as a tool result rather than printed: the error
 * flag and a summary text come from the captured notifications, and a notifications block is added
 * when one is produced.
 */
package com.melnevo.ide.cli.mappings.mcp;

import static com.melnevo.ide.cli.notification.mcp.NotificationContent.getNotificationsBlock;
import static us.fatehi.mcp_json_schema.McpJsonSchemaUtility.inputSchema;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.google.common.collect.ImmutableList;
import com.melnevo.ide.cli.mappings.runners.OpenInBrowserRunner;
import com.melnevo.ide.cli.mcp.commands.McpToolAdapterBase;
import com.melnevo.ide.cli.notification.services.ICapturingNotificationService;
import com.melnevo.ide.cli.notification.services.ICapturingNotificationService.CapturedNotification;
import com.melnevo.ide.cli.plugin.McpServiceRegistryBuilder;
import com.melnevo.ide.cli.servers.env.ServersEnvironmentVariables;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.plugin.IServiceRegistry;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.spec.McpSchema;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

/**
 * The tool name passed to the base class is "open-in-browser", matching the subcommand's name.
 */
public class OpenInBrowserMcpToolAdapter extends McpToolAdapterBase<OpenInBrowserMcpToolAdapter.Request> {

	private static final String TOOL_NAME = "open-in-browser";

	/**
	 * Only path is required. line is a boxed Integer, so an omitted value arrives as null, while
	 * the primitive openOnPreCommitBranch falls back to false.
	 */
	@SuppressWarnings("unused")
	protected record Request(
			@JsonProperty(required = true)
			@JsonPropertyDescription("File or directory to open")
			String path,
			@JsonPropertyDescription("Line number to highlight in a file (one-based, files only)")
			Integer line,
			@JsonProperty(defaultValue = "false")
			@JsonPropertyDescription("Open on pre-commit branch instead of currently checked-out branch")
			boolean openOnPreCommitBranch) {
	}

	public OpenInBrowserMcpToolAdapter(McpJsonMapper jsonMapper) {
		super(OpenInBrowserMcpToolAdapter.TOOL_NAME, jsonMapper, Request.class);
	}

	@Override
	public McpSchema.Tool getTool(McpSchema.Tool.Builder builder) {
		return builder
				.title("Browse on Melnevo server")
				.description("Opens a file or directory on the Melnevo server in a Web browser")
				.annotations(new McpSchema.ToolAnnotations("Browse on Melnevo server", false, false, false, true, true))
				.inputSchema(jsonMapper, inputSchema(Request.class))
				.build();
	}

	@Override
	protected McpSchema.CallToolResult handleCall(Request request) {
		try {
			ResourceReference resource = toResourceReference(request.path());
			// A missing line becomes 0, the same "no line" value the CLI option uses by default.
			int line = Optional.ofNullable(request.line()).orElse(0);
			boolean openOnPreCommitBranch = request.openOnPreCommitBranch();

			// A new registry is built on every call, and no command-line options exist here. The
			// notification service queried below therefore belongs to this call's registry.
			IServiceRegistry serviceRegistry = new McpServiceRegistryBuilder()
					.withPluginServices()
					.withNotificationServices()
					.withBrowserServices()
					.withVcsServices()
					.withServersServices(new ServersEnvironmentVariables(System.getenv()))
					.withMappingServices()
					.build();
			ICapturingNotificationService notificationService = serviceRegistry.getService(ICapturingNotificationService.class);

			OpenInBrowserRunner runner = new OpenInBrowserRunner();
			runner.execute(serviceRegistry, List.of(resource), line, openOnPreCommitBranch);

			McpSchema.CallToolResult.Builder toolResult = McpSchema.CallToolResult.builder()
					.isError(notificationService.hasErrorsNotified());
			toolResult.addContent(getSummaryContent(notificationService.getNotifications()));
			// The notifications block is added only when getNotificationsBlock returns a value.
			getNotificationsBlock(notificationService.getNotifications()).ifPresent(toolResult::addContent);
			return toolResult.build();
		} catch (RuntimeException e) {
			return McpSchema.CallToolResult.builder()
					.isError(true)
					.addTextContent("Failed to open in browser: " + e.getMessage())
					.build();
		}
	}

	private ResourceReference toResourceReference(String pathName) {
		Path path = Paths.get(pathName);
		// Files.isDirectory is false for a path that does not exist, so such a path is referenced
		// as a file. Relative paths are resolved against the process working directory before
		// conversion to a URI.
		if (Files.isDirectory(path)) {
			return ResourceReference.forFolder(path.toAbsolutePath().toUri());
		} else {
			return ResourceReference.forFile(path.toAbsolutePath().toUri());
		}
	}

	private static McpSchema.TextContent getSummaryContent(ImmutableList<CapturedNotification> notifications) {
		// The text depends only on whether at least one captured notification has ERROR severity.
		// Warnings alone still produce the success message.
		boolean hasErrors = notifications.stream().anyMatch(n -> n.severity() == ENotificationSeverity.ERROR);
		if (hasErrors) {
			return new McpSchema.TextContent("Failed to open resource in browser");
		} else {
			return new McpSchema.TextContent("Successfully opened resource in browser");
		}
	}

}
