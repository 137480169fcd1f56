package com.melnevo.ide.cli.mcp.commands;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.Objects;
import java.util.function.BiFunction;

/**
 * Base class for individual MCP tool adapters, which convert the incoming tool
 * call into actual service calls and the service response into an
 * {@link McpSchema.CallToolResult}.
 */
public abstract class McpToolAdapterBase<R> {

	private static final String TOOL_NAME_PREFIX = "melnevo-dev_";
	private final String toolName;

	protected final McpJsonMapper jsonMapper;

	private final Class<R> requestClass;

	public McpToolAdapterBase(String toolName, McpJsonMapper jsonMapper, Class<R> requestClass) {
		// Every tool name gets the same prefix, e.g. "foo" becomes "melnevo-dev_foo". Subclasses
		// pass the bare name.
		this.toolName = TOOL_NAME_PREFIX + Objects.requireNonNull(toolName);
		this.jsonMapper = Objects.requireNonNull(jsonMapper);
		this.requestClass = Objects.requireNonNull(requestClass);
	}

	/**
	 * Returns the {@link McpSchema.Tool} descriptor describing the tool.
	 */
	public final McpSchema.Tool getTool() {
		// The name is set here, in a final method, so subclasses fill in the rest of the
		// descriptor but cannot change the prefixed name.
		return getTool(McpSchema.Tool.builder().name(toolName));
	}

	/**
	 * Returns the {@link McpSchema.Tool} descriptor describing the tool by adding detailed information to the prepared tool builder.
	 */
	protected abstract McpSchema.Tool getTool(McpSchema.Tool.Builder toolBuilder);

	/**
	 * Returns the call handler invoked when the tool is called by the LLM. This
	 * handler deserializes the incoming parameters and delegates to
	 * {@link #handleCall(Object)}.
	 */
	public final BiFunction<McpSyncServerExchange, McpSchema.CallToolRequest, McpSchema.CallToolResult> getCallHandler() {
		// The server exchange is not used; only the request arguments matter.
		return (__, request) -> {
			// If the arguments cannot be converted to R, the exception leaves the handler before
			// handleCall is reached.
			R r = jsonMapper.convertValue(request.arguments(), requestClass);
			return handleCall(r);
		};
	}

	/**
	 * Concrete implementation of {@link #getCallHandler()}, which provides an already deserialized argument.
	 */
	protected abstract McpSchema.CallToolResult handleCall(R r);

}
