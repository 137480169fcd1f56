package com.melnevo.ide.cli.mcp.commands;

import com.github.victools.jsonschema.generator.Option;
import com.github.victools.jsonschema.generator.OptionPreset;
import com.github.victools.jsonschema.generator.SchemaGenerator;
import com.github.victools.jsonschema.generator.SchemaGeneratorConfigBuilder;
import com.github.victools.jsonschema.generator.SchemaVersion;
import com.github.victools.jsonschema.module.jackson.JacksonOption;
import com.github.victools.jsonschema.module.jackson.JacksonSchemaModule;
import com.google.common.annotations.VisibleForTesting;
import com.melnevo.ide.cli.plugin.McpServiceRegistryBuilder;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.impl.MultiServiceRegistry;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.Objects;
import java.util.function.BiFunction;

/**
 * Base class for MCP tool adapters. Provides the tool descriptor, whose input schema is generated from the request
 * class, and a call handler that converts the call arguments into a request object.
 *
 * @param <R> The request type for this tool.
 */
public abstract class McpToolAdapterBase<R> {
	private static final String TOOL_NAME_PREFIX = "melnevo-dev_";

	private final IServiceRegistry sharedServiceRegistry;
	protected final McpJsonMapper jsonMapper;

	private final String toolName;
	private final Class<R> requestClass;

	public McpToolAdapterBase(IServiceRegistry sharedServiceRegistry,
							  McpJsonMapper jsonMapper,
							  String toolName,
							  Class<R> requestClass) {
		// Null arguments fail here, when the adapter is built, rather than at the first tool call.
		this.sharedServiceRegistry = Objects.requireNonNull(sharedServiceRegistry);
		this.jsonMapper = Objects.requireNonNull(jsonMapper);
		// Every registered tool name carries the prefix; for example "search" becomes
		// "melnevo-dev_search".
		this.toolName = TOOL_NAME_PREFIX + Objects.requireNonNull(toolName);
		this.requestClass = Objects.requireNonNull(requestClass);
	}

	/**
	 * Returns the tool descriptor that should be registered with the MCP server.
	 */
	public final McpSchema.Tool getTool() {
		// The schema is generated again on every call of getTool.
		String inputSchema = createInputSchemaGenerator().generateSchema(requestClass).toString();
		return getTool(McpSchema.Tool.builder(toolName, jsonMapper, inputSchema));
	}

	private static SchemaGenerator createInputSchemaGenerator() {
		SchemaGeneratorConfigBuilder configBuilder =
				new SchemaGeneratorConfigBuilder(SchemaVersion.DRAFT_2020_12, OptionPreset.PLAIN_JSON);
		// Fields marked with @JsonProperty(required = true) are listed as required in the input
		// schema.
		configBuilder.with(new JacksonSchemaModule(JacksonOption.RESPECT_JSONPROPERTY_REQUIRED));
		// Objects in the generated schema disallow properties the request class does not declare,
		// so clients are told not to send unknown arguments.
		configBuilder.with(Option.FORBIDDEN_ADDITIONAL_PROPERTIES_BY_DEFAULT);
		// Leaves the "$schema" keyword out of the generated schema.
		configBuilder.without(Option.SCHEMA_VERSION_INDICATOR);
		return new SchemaGenerator(configBuilder.build());
	}

	/**
	 * Override this to customize the tool.
	 */
	protected abstract McpSchema.Tool getTool(McpSchema.Tool.Builder toolBuilder);

	/**
	 * Returns the call handler that should be registered with the MCP server for this tool.
	 */
	public final BiFunction<
			McpSyncServerExchange, McpSchema.CallToolRequest, McpSchema.CallToolResult> getCallHandler() {
		return (mcpSyncServerExchange, callToolRequest) -> {
			// Only the call arguments reach handleCall; the exchange is not passed on.
			var request = jsonMapper.convertValue(callToolRequest.arguments(), requestClass);
			return handleCall(request);
		};
	}

	/**
	 * Overwrite this to implement your custom logic for {@link #getCallHandler()}.
	 */
	protected abstract McpSchema.CallToolResult handleCall(R request);

	/**
	 * Creates a service registry that has the notification services and delegates to the shared registry.
	 */
	@VisibleForTesting
	protected IServiceRegistry createServiceRegistry() {
		// Each call builds a new registry with its own notification services, while the shared
		// registry is reused across calls.
		IServiceRegistry callScope = new McpServiceRegistryBuilder().withNotificationServices().build();
		return new MultiServiceRegistry(callScope, sharedServiceRegistry);
	}
}
