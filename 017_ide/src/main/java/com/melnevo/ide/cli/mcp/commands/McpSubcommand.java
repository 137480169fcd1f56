/*
 * Runs the CLI as an MCP server over stdio that exposes two tools, the pre-commit adapter and the
 * open-in-browser adapter. Each adapter becomes a tool specification built from its descriptor and
 * its call handler. The calling thread then blocks on itself so the process stays alive while the
 * transport serves requests. An interrupt closes the server and yields exit code 0, while a
 * runtime failure yields 1.
 */
package com.melnevo.ide.cli.mcp.commands;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.ide.cli.commands.RootCommand;
import com.melnevo.ide.cli.findings.mcp.PreCommitMcpToolAdapter;
import com.melnevo.ide.cli.mappings.mcp.OpenInBrowserMcpToolAdapter;

import io.modelcontextprotocol.json.jackson2.JacksonMcpJsonMapper;
import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServer;
import io.modelcontextprotocol.server.transport.StdioServerTransportProvider;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import picocli.CommandLine;

/**
 * Entrypoint for the cli running as an MCP server. All actual logic is delegated
 * to the individual tool adapters.
 */
@CommandLine.Command(name = "mcp",
		description = "Run as MCP server exposing CLI commands as tools (via stdio transport).",
		hidden = true)
public class McpSubcommand implements Callable<Integer> {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public Integer call() {
		JacksonMcpJsonMapper jsonMapper = new JacksonMcpJsonMapper(new ObjectMapper());
		StdioServerTransportProvider transport = new StdioServerTransportProvider(jsonMapper);

		McpSyncServer server = McpServer.sync(transport).serverInfo("melnevo-dev", RootCommand.getBuildVersionNumber())
				.capabilities(createServerCapabilities())
				.tools(createToolSpecification(new PreCommitMcpToolAdapter(jsonMapper)),
						createToolSpecification(new OpenInBrowserMcpToolAdapter(jsonMapper))).build();
		try {
			// keeps the server running until the thread is interrupted
			Thread.currentThread().join();
			return 0;
		} catch (InterruptedException e) {
			LOGGER.catching(e);
			server.close();
			// Catching InterruptedException clears the thread's interrupt flag, so setting it
			// again lets code further up the stack still see the interrupt.
			Thread.currentThread().interrupt();
			return 0;
		} catch (RuntimeException e) {
			LOGGER.catching(e);
			return 1;
		}
	}

	private static McpSchema.ServerCapabilities createServerCapabilities() {
		return McpSchema.ServerCapabilities.builder()
				.tools(false)
				.build();
	}

	private static McpServerFeatures.SyncToolSpecification createToolSpecification(McpToolAdapterBase<?> toolAdapter) {
		// The handler comes from McpToolAdapterBase, so each call's arguments are converted into
		// the adapter's request type before its handleCall runs.
		return McpServerFeatures.SyncToolSpecification.builder().tool(toolAdapter.getTool()).callHandler(toolAdapter.getCallHandler()).build();
	}

}
