/*
 * Base for MCP tools backed by a typed request class. getTool derives the input schema from the
 * request class and lets a subclass finish the prefixed tool definition. getCallHandler converts
 * each call's argument map into that class with the shared mapper and passes the result to
 * handleCall, whose result becomes the reply.
 */
package com.melnevo.ide.cli.mcp.commands;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.ide.commons.plugin.IServiceRegistry;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.Objects;
import java.util.function.BiFunction;

import us.fatehi.mcp_json_schema.McpJsonSchemaUtility;

public abstract class McpToolAdapterBase<R> {

	/**
	 * Prepended to every tool name, so "foo" becomes "melnevo-dev_foo".
	 */
	private static final String TOOL_NAME_PREFIX = "melnevo-dev_";

	protected final McpSubcommand mcpSubcommand;
	protected final McpJsonMapper jsonMapper;
	private final String toolName;
	private final Class<R> requestClass;

	public McpToolAdapterBase(McpSubcommand mcpSubcommand, McpJsonMapper jsonMapper, String toolName,
			Class<R> requestClass) {
		// Each argument is checked for null, so a bad adapter fails with NullPointerException at
		// construction instead of during a later call.
		this.mcpSubcommand = Objects.requireNonNull(mcpSubcommand);
		this.toolName = TOOL_NAME_PREFIX + Objects.requireNonNull(toolName);
		this.jsonMapper = Objects.requireNonNull(jsonMapper);
		this.requestClass = Objects.requireNonNull(requestClass);
	}

	public final McpSchema.Tool getTool() {
		// The subclass receives a builder that already carries the prefixed name and the generated
		// schema, and returns the finished tool.
		return getTool(McpSchema.Tool.builder(toolName, jsonMapper, McpJsonSchemaUtility.inputSchema(requestClass)));
	}

	protected abstract McpSchema.Tool getTool(McpSchema.Tool.Builder toolBuilder);

	public final BiFunction<McpSyncServerExchange, McpSchema.CallToolRequest, McpSchema.CallToolResult> getCallHandler() {
		return (mcpSyncServerExchange, callToolRequest) -> {
			// The argument map is converted with the mapper given at construction. The exchange
			// parameter is not used.
			R request = jsonMapper.convertValue(callToolRequest.arguments(), requestClass);
			return handleCall(request);
		};
	}

	protected abstract McpSchema.CallToolResult handleCall(R request);

	@VisibleForTesting
	public abstract IServiceRegistry createServiceRegistry();
}
