package com.melnevo.ide.cli.findings.commands;

import static com.melnevo.ide.cli.CliTestSupport.run;
import static com.melnevo.ide.cli.CliTestSupport.serverOption;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.ide.cli.CliTestSupport;
import com.melnevo.ide.cli.CliTestSupport.Result;
import com.melnevo.ide.cli.util.picocli.DynamicModelTransformer;
import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.impl.MelnevoIdeServiceClient;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.impl.ServiceRegistry;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;
import com.melnevo.ide.commons.servers.MelnevoServerCredentials;
import com.melnevo.stub.server.StubServer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

/** {@code melnevo-dev pre-commit} against the server stand-in, whose license check always refuses. */
class PreCommitSubcommandTest {

	private static final String HEALTH_CHECK = "GET /api/v6.7/health-check user=alice";

	@TempDir
	private Path dir;

	private StubServer server;
	private Path main;

	@BeforeEach
	void setUp() throws Exception {
		server = CliTestSupport.startServer(CliTestSupport.DATA);
		main = CliTestSupport.createWorkingCopy(dir, server).resolve("src/Main.java");
	}

	@AfterEach
	void tearDown() {
		server.stop();
	}

	@Test
	void uploadOfAChangedFileEndsInTheInvalidLicenseMessage() throws Exception {
		Files.writeString(main, "// TODO new\n", StandardOpenOption.APPEND);

		Result result = run("pre-commit", serverOption(server), dir.toString());

		assertEquals(1, result.exitCode());
		assertEquals("Failed to connect with Melnevo server: " + server.getUrl()
				+ ": Server license is invalid or expired.\n", result.err());
		assertEquals("", result.out());
		assertTrue(server.getRequestLog().contains(HEALTH_CHECK));
		assertTrue(server.getRequestLog().stream().noneMatch(request -> request.contains("pre-commit3")));
	}

	@Test
	void changeDetectionSelectsTheFilesToUpload(@TempDir Path unversioned) {
		// A clean working copy has nothing to upload.
		Result clean = run("pre-commit", serverOption(server), dir.toString());
		assertEquals(0, clean.exitCode());
		assertEquals("", clean.out() + clean.err());
		assertEquals(List.of(), server.getRequestLog());

		// Without change detection every file is uploaded, which reaches the license check.
		assertEquals(1, run("pre-commit", serverOption(server), "--upload-all-files", dir.toString()).exitCode());
		assertTrue(server.getRequestLog().contains(HEALTH_CHECK));

		Result outside = run("pre-commit", serverOption(server), "--upload-uncommitted-files", unversioned.toString());
		assertEquals(1, outside.exitCode());
		assertEquals("Resource is not under version control: " + unversioned + "\n", outside.err());
	}

	@Test
	void filesOverTheServerLimitsAreAnsweredLocally() throws Exception {
		StubServer limited = CliTestSupport.startServer(
				CliTestSupport.DATA.replaceFirst("\\{", "{\"limits\": {\"fileCountLimit\": 2, \"fileSizeLimitInBytes\": 30},"));
		try {
			String[] options = { "pre-commit", serverOption(limited), "--override-server-url=" + limited.getUrl(),
					"--upload-all-files" };
			Result tooMany = run(concat(options, dir.resolve("src").toString()));
			assertEquals(1, tooMany.exitCode());
			assertEquals("Pre-commit upload exceeds server limit of 2 files\n", tooMany.err());

			Result tooLarge = run(concat(options, main.toString()));
			assertEquals(1, tooLarge.exitCode());
			assertEquals("File exceeds the server limit of 30 bytes: " + main + "\n", tooLarge.err());
			// a file name with an apostrophe is printed as it is
			Path quoted = Files.writeString(dir.resolve("src/Main's.java"), "// a file over the limit of 30 bytes\n");
			assertEquals("File exceeds the server limit of 30 bytes: " + quoted + "\n",
					run(concat(options, quoted.toString())).err());
			assertTrue(limited.getRequestLog().stream().noneMatch(request -> request.contains("health-check")));
		} finally {
			limited.stop();
		}
	}

	@Test
	void behindTheLicenseCheckTheFindingsArePrintedAndFiltered() throws Exception {
		Files.writeString(main, "// TODO new\n", StandardOpenOption.APPEND);

		Result result = run(withLicenseCheckDisabled(), "pre-commit", serverOption(server), dir.toString());

		assertEquals(0, result.exitCode(), result.err());
		assertEquals(List.of(main + ":3:1: warning: Open task: TODO", main + ":7:1: error: Open task: FIXME",
				main + ":9:1: warning: Open task: TODO"), result.outLines());
		assertTrue(server.getRequestLog().stream().anyMatch(request -> request.startsWith("PUT ")
				&& request.contains("/projects/demo/pre-commit3?branch=main")));
		assertTrue(server.getRequestLog().stream().noneMatch(request -> request.contains("health-check")));

		// Only the finding born on the pre-commit branch is new.
		assertEquals(List.of(main + ":9:1: warning: Open task: TODO"), run(withLicenseCheckDisabled(), "pre-commit",
				serverOption(server), "--only-pre-commit-findings", dir.toString()).outLines());
	}

	/**
	 * Replaces the pre-commit subcommand by one whose connector talks to the server through
	 * {@link MelnevoIdeServiceClient}s built with their {@code disableLicenseCheckForTesting} flag.
	 */
	private static DynamicModelTransformer withLicenseCheckDisabled() {
		// The root's transformer is inherited by its subcommands: only the root (which has pre-commit) is changed.
		return spec -> {
			if (spec.removeSubcommand("pre-commit") == null) {
				return spec;
			}
			spec.addSubcommand("pre-commit", new CommandLine(new PreCommitSubcommand() {
				@Override
				public IServiceRegistry createServiceRegistry(CommandLine commandLine) {
					IServiceRegistry registry = super.createServiceRegistry(commandLine);
					((ServiceRegistry) registry).registerService(licenseCheckDisabledConnector());
					return registry;
				}
			}));
			return spec;
		};
	}

	/** Forwards each connector call to the same-named method of a client for the call's connection details. */
	private static IMelnevoConnectorService licenseCheckDisabledConnector() {
		Map<MelnevoConnectionDetails, MelnevoIdeServiceClient> clients = new HashMap<>();
		InvocationHandler handler = new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (method.getDeclaringClass() == Object.class) {
					return method.invoke(this, args);
				}
				MelnevoIdeServiceClient client = clients.computeIfAbsent((MelnevoConnectionDetails) args[0],
						details -> new MelnevoIdeServiceClient(details, PreCommitSubcommandTest::basicAuthorization,
								"test", new MelnevoVersion(2026, 5), true));
				Method target = Arrays.stream(MelnevoIdeServiceClient.class.getMethods())
						.filter(candidate -> candidate.getName().equals(method.getName())
								&& candidate.getParameterCount() == args.length - 1)
						.findFirst().orElseThrow();
				try {
					return target.invoke(client, Arrays.copyOfRange(args, 1, args.length));
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		};
		return (IMelnevoConnectorService) Proxy.newProxyInstance(IMelnevoConnectorService.class.getClassLoader(),
				new Class<?>[] { IMelnevoConnectorService.class }, handler);
	}

	private static String basicAuthorization(MelnevoServerCredentials credentials) {
		String userAndKey = credentials.getUsername() + ":" + credentials.getAccessKey().orElseThrow();
		return "Basic " + Base64.getEncoder().encodeToString(userAndKey.getBytes(StandardCharsets.UTF_8));
	}

	private static String[] concat(String[] options, String path) {
		String[] args = Arrays.copyOf(options, options.length + 1);
		args[options.length] = path;
		return args;
	}
}
