package com.melnevo.ide.cli.mcp.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.ide.cli.commands.RootCommand;
import com.melnevo.stub.server.StubData;
import com.melnevo.stub.server.StubServer;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives {@code melnevo-dev mcp} through its stdio transport against the server stand-in. */
class McpSubcommandTest {

	private static final String DATA = """
			{"users": {"alice": "s3cret"}, "projects": [{"id": "demo", "branches": {"main": {
			  "files": ["Main.java"],
			  "testPartitions": {"unit": ["MainTest#run", "UtilTest#join"]},
			  "relatedTests": ["MainTest#run", "UtilTest#join"]}}}]}""";

	private final McpJsonMapper mapper = McpSubcommand.createMcpJsonMapper();

	@TempDir
	private Path dir;

	private StubServer server;
	private Thread mcp;
	private OutputStream toServer;
	private BufferedReader fromServer;
	private final InputStream originalIn = System.in;
	private final PrintStream originalOut = System.out;
	private int nextId = 1;

	@BeforeEach
	void startMcpServer() throws IOException {
		System.setProperty("java.awt.headless", "true");
		server = StubServer.start(0, StubData.parse(DATA));
		Files.writeString(dir.resolve(".melnevo.toml"),
				"[server]\nurl = \"" + server.getUrl() + "\"\n[project]\nid = \"demo\"\n");
		Files.writeString(dir.resolve("Main.java"), "class Main {}\n");

		Pipe in = Pipe.open();
		Pipe out = Pipe.open();
		toServer = Channels.newOutputStream(in.sink());
		fromServer = new BufferedReader(new InputStreamReader(Channels.newInputStream(out.source()), StandardCharsets.UTF_8));
		System.setIn(Channels.newInputStream(in.source()));
		System.setOut(new PrintStream(Channels.newOutputStream(out.sink()), true, StandardCharsets.UTF_8));
		String serverWithCredentials = "http://alice:s3cret@127.0.0.1:" + server.getPort() + "/";
		mcp = new Thread(() -> RootCommand.parseAndExecute(null, "mcp", "--server", serverWithCredentials));
		mcp.start();
		request("initialize", Map.of("protocolVersion", "2025-06-18", "capabilities", Map.of(),
				"clientInfo", Map.of("name", "test", "version", "1")));
		send(Map.of("jsonrpc", "2.0", "method", "notifications/initialized"));
	}

	@AfterEach
	void stopMcpServer() throws InterruptedException {
		mcp.interrupt();
		mcp.join(5000);
		System.setIn(originalIn);
		System.setOut(originalOut);
		server.stop();
	}

	@Test
	void listsTheThreeToolsWithTheirInputSchemas() throws IOException {
		McpSchema.ListToolsResult result = mapper.convertValue(request("tools/list", Map.of()),
				McpSchema.ListToolsResult.class);

		assertEquals(List.of("melnevo-dev_pre-commit:[paths]", "melnevo-dev_open-in-browser:[path]",
						"melnevo-dev_fetch-impacted-tests:[path]"),
				result.tools().stream().map(tool -> tool.name() + ":" + tool.inputSchema().get("required")).toList());
	}

	@Test
	void preCommitWithOnlyPathsGivesTheClientsInvalidLicenseResult() throws IOException {
		McpSchema.CallToolResult result = callTool("melnevo-dev_pre-commit",
				Map.of("paths", List.of(dir.resolve("Main.java").toString())));

		assertTrue(result.isError());
		assertEquals("Pre-commit analysis failed", texts(result).get(0));
		assertEquals("## Notifications\n\n- **[ERROR]** Failed to connect with Melnevo server: " + server.getUrl()
				+ ": Server license is invalid or expired.\n", texts(result).get(1));
	}

	@Test
	void openInBrowserReportsTheServerUrlItCouldNotOpenHeadless() throws IOException {
		McpSchema.CallToolResult result = callTool("melnevo-dev_open-in-browser",
				Map.of("path", dir.resolve("Main.java").toString(), "line", 3));

		assertTrue(result.isError());
		assertEquals(List.of("Failed to open resource in browser",
				"## Notifications\n\n- **[ERROR]** Failed to open the following URIs in your web browser: <"
						+ server.getUrl() + "metrics/code/demo/Main.java?selection=3>\n"), texts(result));
	}

	@Test
	void fetchImpactedTestsListsTheTestsAndTheMissingPartitions() throws IOException {
		McpSchema.CallToolResult result = callTool("melnevo-dev_fetch-impacted-tests",
				Map.of("path", dir.toString(), "onlyPartitions", List.of("unit", "gone")));

		assertEquals(false, result.isError());
		assertEquals(List.of("Successfully retrieved 2 impacted tests (based on COVERAGE strategy)",
				"## Impacted Tests\n\n- `MainTest#run`\n- `UtilTest#join`\n",
				"## Missing Coverage Partitions\n\nNot all of the selected test-wise coverage partitions are present on "
						+ "the Melnevo server:\n\n- `gone`\n"), texts(result));
	}

	@Test
	void badPathIsAnInvalidParameter() throws IOException {
		McpSchema.CallToolResult preCommit = callTool("melnevo-dev_pre-commit", Map.of("paths", List.of("a\0b")));
		McpSchema.CallToolResult impactedTests = callTool("melnevo-dev_fetch-impacted-tests", Map.of("path", "a\0b"));

		for (McpSchema.CallToolResult result : List.of(preCommit, impactedTests)) {
			assertTrue(result.isError());
			assertEquals(List.of("Invalid parameter: Nul character not allowed: a\0b"), texts(result));
		}
	}

	private McpSchema.CallToolResult callTool(String name, Map<String, Object> arguments) throws IOException {
		return mapper.convertValue(request("tools/call", Map.of("name", name, "arguments", arguments)),
				McpSchema.CallToolResult.class);
	}

	/** Sends a request and returns the result of the response with its id (other messages are skipped). */
	private Object request(String method, Map<String, Object> params) throws IOException {
		int id = nextId++;
		send(Map.of("jsonrpc", "2.0", "id", id, "method", method, "params", params));
		while (true) {
			String line = fromServer.readLine();
			if (line == null) {
				throw new IOException("MCP server closed its output");
			}
			if (McpSchema.deserializeJsonRpcMessage(mapper, line) instanceof McpSchema.JSONRPCResponse response
					&& response.id().equals(id)) {
				assertEquals(null, response.error());
				return response.result();
			}
		}
	}

	private void send(Map<String, Object> message) throws IOException {
		toServer.write((mapper.writeValueAsString(message) + "\n").getBytes(StandardCharsets.UTF_8));
		toServer.flush();
	}

	private static List<String> texts(McpSchema.CallToolResult result) {
		return result.content().stream().map(content -> ((McpSchema.TextContent) content).text()).toList();
	}
}
