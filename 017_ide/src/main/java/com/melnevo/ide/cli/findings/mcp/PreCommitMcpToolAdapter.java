/*
 * Exposes the pre-commit analysis as an MCP tool: the client's JSON arguments are bound to the
 * nested Request record, whose compact constructor fills in defaults. handleCall then turns the
 * path strings into resource references and builds a fresh service registry for each call. It runs
 * PreCommitRunner and assembles the tool result from a summary line, a findings block from
 * FindingsContent and a block of captured notifications. Failures are reported as error results
 * rather than thrown, so the MCP client always gets a response.
 */
package com.melnevo.ide.cli.findings.mcp;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.melnevo.ide.cli.findings.runners.EChangeDetectionBehavior;
import com.melnevo.ide.cli.findings.runners.PreCommitRunner;
import com.melnevo.ide.cli.mcp.commands.McpToolAdapterBase;
import com.melnevo.ide.cli.notification.mcp.NotificationContent;
import com.melnevo.ide.cli.notification.services.ICapturingNotificationService;
import com.melnevo.ide.cli.plugin.McpServiceRegistryBuilder;
import com.melnevo.ide.cli.servers.env.ServersEnvironmentVariables;
import com.melnevo.ide.commons.findings.EAssessment;
import com.melnevo.ide.commons.findings.FindingsFetchSuccess;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.plugin.IServiceRegistry;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import us.fatehi.mcp_json_schema.McpJsonSchemaUtility;

public class PreCommitMcpToolAdapter extends McpToolAdapterBase<PreCommitMcpToolAdapter.Request> {

    private static final String TOOL_NAME = "pre-commit";

    public PreCommitMcpToolAdapter(McpJsonMapper jsonMapper) {
        super(TOOL_NAME, jsonMapper, Request.class);
    }

    @Override
    public McpSchema.Tool getTool(McpSchema.Tool.Builder builder) {
        // The input schema is generated from the Request record, so its Jackson annotations decide
        // which arguments clients see as required and which descriptions they read.
        return builder
                .title("Perform pre-commit analysis")
                .description(
                        "Uploads files to Melnevo to perform a static analysis for quality and security issues " +
                                "and returns the findings.")
                .annotations(new McpSchema.ToolAnnotations(
                        "Run pre-commit analysis",
                        false, // readOnlyHint
                        false, // destructiveHint
                        true, // idempotentHint
                        true, // openWorldHint
                        false // returnDirect
                ))
                .inputSchema(jsonMapper, McpJsonSchemaUtility.inputSchema(Request.class))
                .build();
    }

    /**
     * Null optional arguments are replaced in the compact constructor, except severity, which
     * stays null when omitted.
     */
    protected record Request(
            @JsonProperty(required = true)
            @JsonPropertyDescription("The files or directories to upload.")
            List<String> paths,

            @JsonProperty(required = true)
            @JsonPropertyDescription(
                    "Which files to upload. `ALL` (the default) uploads all given files. `ONLY_UNCOMMITTED` uploads only files with uncommitted changes. This requires all given files and directories to be under version control by Git or SVN.")
            EUploadScope uploadScope,

            @JsonPropertyDescription("Show only findings with this severity (any severity by default).")
            EAssessment severity,

            @JsonPropertyDescription("Show only findings in these categories (any category by default).")
            List<String> categories,

            @JsonPropertyDescription("Show only findings introduced on the pre-commit branch (off by default).")
            Boolean onlyPreCommitFindings
    ) {
        protected enum EUploadScope {
            ONLY_UNCOMMITTED,
            ALL;
        }

        /**
         * Defaults apply when the client omits a field: for example {"paths":["src"]} becomes
         * uploadScope ALL, categories empty and onlyPreCommitFindings false.
         */
        public Request {
            uploadScope = MoreObjects.firstNonNull(uploadScope, EUploadScope.ALL);
            categories = MoreObjects.firstNonNull(categories, List.of());
            onlyPreCommitFindings = MoreObjects.firstNonNull(onlyPreCommitFindings, false);
        }
    }

    @Override
    protected McpSchema.CallToolResult handleCall(Request request) {
        try {
            // Paths are resolved before any services are built, so a malformed path string fails
            // fast. Paths.get throws InvalidPathException, a subclass of IllegalArgumentException,
            // which is reported as "Invalid parameter".
            var paths = parsePaths(request.paths());

            // A new registry is built for every call, so nothing is shared between tool
            // invocations.
            var serviceRegistry = new McpServiceRegistryBuilder()
                    .withPluginServices()
                    .withNotificationServices()
                    .withFsServices(null)
                    .withVcsServices()
                    .withServersServices(new ServersEnvironmentVariables(System.getenv()))
                    .withMappingServices()
                    .withClientServices()
                    .withFindingsServices()
                    .build();

            // The capturing notification service collects messages raised during the run; both the
            // error flag and the notification block below read from it.
            var notificationService =
                    serviceRegistry.getService(ICapturingNotificationService.class);

            var runner = new PreCommitRunner();
            var results = runner.execute(
                    serviceRegistry,
                    paths,
                    toChangeDetectionBehaviour(request.uploadScope),
                    request.severity,
                    ImmutableList.copyOf(request.categories),
                    request.onlyPreCommitFindings);

            // The summary is always the first content item. The findings and notification blocks
            // are appended only when they are non-empty, because each helper returns an empty
            // Optional otherwise.
            var toolResult = McpSchema.CallToolResult.builder()
                    .isError(notificationService.hasErrorsNotified());
            toolResult.addContent(getSummaryContent(results, notificationService.getNotifications()));
            FindingsContent.getFindingsBlock(results).ifPresent(toolResult::addContent);
            NotificationContent.getNotificationsBlock(notificationService.getNotifications()).ifPresent(toolResult::addContent);
            return toolResult.build();

        } catch (IOException e) {
            return McpSchema.CallToolResult.builder()
                    .isError(true)
                    .addTextContent("Failed to run pre-commit analysis: " + e.getMessage())
                    .build();
        } catch (IllegalArgumentException e) {
            return McpSchema.CallToolResult.builder()
                    .isError(true)
                    .addTextContent("Invalid parameter: " + e.getMessage())
                    .build();
        } catch (RuntimeException e) {
            return McpSchema.CallToolResult.builder()
                    .isError(true)
                    .addTextContent("Failed to run pre-commit analysis: " + e.getMessage())
                    .build();
        }
    }

    /**
     * Relative strings are resolved against the process working directory. A path that does not
     * exist is not a directory, so it becomes a file reference. For example, "src" becomes a
     * folder URI if that directory exists.
     */
    private ImmutableList<ResourceReference> parsePaths(List<String> pathStrings) {
        var builder = ImmutableList.<ResourceReference>builder();
        for (String pathString : pathStrings) {
            var path = Paths.get(pathString);
            if (Files.isDirectory(path)) {
                builder.add(ResourceReference.forFolder(path.toAbsolutePath().toUri()));
            } else {
                builder.add(ResourceReference.forFile(path.toAbsolutePath().toUri()));
            }
        }
        return builder.build();
    }

    /**
     * ALL maps to no change detection, so every given file is uploaded. ONLY_UNCOMMITTED asks the
     * runner to upload only files with uncommitted changes.
     */
    private EChangeDetectionBehavior toChangeDetectionBehaviour(Request.EUploadScope uploadScope) {
        return switch (uploadScope) {
            case ONLY_UNCOMMITTED -> EChangeDetectionBehavior.ONLY_UNCOMMITTED_CHANGES;
            case ALL -> EChangeDetectionBehavior.NO_CHANGE_DETECTION;
        };
    }

    /**
     * Any ERROR-severity notification makes the summary "failed", whatever findings were
     * collected. Otherwise the findings of all results are summed: two results with 3 and 4
     * findings give "Found 7 findings."
     */
    private static McpSchema.TextContent getSummaryContent(
            ImmutableList<FindingsFetchSuccess> results,
            ImmutableList<ICapturingNotificationService.CapturedNotification> notifications) {
        var hasErrors = notifications.stream()
                .anyMatch(notification -> notification.severity() == ENotificationSeverity.ERROR);
        if (hasErrors) {
            return new McpSchema.TextContent("Pre-commit analysis failed");
        }

        var totalFindings = results.stream()
                .mapToInt(result -> result.getFindings().size())
                .sum();
        return new McpSchema.TextContent(
                String.format("Pre-commit analysis completed successfully. Found %d findings.", totalFindings));
    }

}
