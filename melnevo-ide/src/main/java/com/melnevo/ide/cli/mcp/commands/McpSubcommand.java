/*
 * Runs the CLI as an MCP server over standard input and output. call builds one JSON mapper and
 * shares it between the stdio transport and three tool adapters, registering each adapter's tool
 * definition and call handler. It then parks the calling thread while the server handles requests.
 * The adapters receive this command so they can read the picocli server and client options through
 * the two getters.
 */
package com.melnevo.ide.cli.mcp.commands;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.ide.cli.client.options.ClientOptions;
import com.melnevo.ide.cli.commands.RootCommand;
import com.melnevo.ide.cli.findings.mcp.PreCommitMcpToolAdapter;
import com.melnevo.ide.cli.mappings.mcp.OpenInBrowserMcpToolAdapter;
import com.melnevo.ide.cli.servers.options.ServersOptions;
import com.melnevo.ide.cli.ti.mcp.FetchImpactedTestsMcpToolAdapter;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.json.jackson3.JacksonMcpJsonMapper;
import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServer;
import io.modelcontextprotocol.server.transport.StdioServerTransportProvider;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import picocli.CommandLine;

import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.json.JsonMapper;

@CommandLine.Command(name = "mcp", description = "Run as MCP server exposing CLI commands as tools (via stdio transport).")
public class McpSubcommand implements Callable<Integer> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * picocli fills these mixin option groups from the command line before call runs. The getters
	 * hand them to the tool adapters.
	 */
	@CommandLine.Mixin
	private ServersOptions serversOptions;

	@CommandLine.Mixin
	private ClientOptions clientOptions;

	@Override
	public Integer call() {
		McpJsonMapper jsonMapper = createMcpJsonMapper();
		StdioServerTransportProvider transport = new StdioServerTransportProvider(jsonMapper);
		// Each adapter gets this command and the same mapper the transport uses, so tool arguments
		// are decoded with the same settings.
		McpSyncServer server = McpServer.sync(transport).serverInfo("melnevo-dev", RootCommand.getBuildVersionNumber())
				.capabilities(createServerCapabilities())
				.tools(createToolSpecification(new PreCommitMcpToolAdapter(this, jsonMapper)),
						createToolSpecification(new OpenInBrowserMcpToolAdapter(this, jsonMapper)),
						createToolSpecification(new FetchImpactedTestsMcpToolAdapter(this, jsonMapper))).build();
		// Joining one's own thread never completes normally, so this block ends only through an
		// exception.
		try {
			// Block until interrupted; the server handles requests on its own threads
			Thread.currentThread().join();
			return 0;
		} catch (InterruptedException e) {
			// On interruption, the server is closed and the interrupt flag is restored for
			// callers, then execution falls through to return 0.
			LOGGER.catching(e);
			server.close();
			Thread.currentThread().interrupt();
		} catch (RuntimeException e) {
			// A runtime failure while waiting turns into exit code 1.
			LOGGER.catching(e);
			return 1;
		}
		return 0;
	}

	public ServersOptions getServersOptions() {
		return serversOptions;
	}

	public ClientOptions getClientOptions() {
		return clientOptions;
	}

	private static McpSchema.ServerCapabilities createServerCapabilities() {
		// tools(false) declares tool support with listChanged set to false, so the server does not
		// announce changes to its tool list.
		return McpSchema.ServerCapabilities.builder().tools(false).build();
	}

	private static McpServerFeatures.SyncToolSpecification createToolSpecification(McpToolAdapterBase<?> toolAdapter) {
		return McpServerFeatures.SyncToolSpecification.builder().tool(toolAdapter.getTool())
				.callHandler(toolAdapter.getCallHandler()).build();
	}

	@VisibleForTesting
	public static McpJsonMapper createMcpJsonMapper() {
		// With FAIL_ON_NULL_FOR_PRIMITIVES off, a JSON null for a primitive field becomes that
		// type's default, such as 0 or false, instead of failing conversion.
		JsonMapper jsonMapper = JsonMapper.builder()
				.disable(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES)
				.build();
		return new JacksonMcpJsonMapper(jsonMapper);
	}
}
