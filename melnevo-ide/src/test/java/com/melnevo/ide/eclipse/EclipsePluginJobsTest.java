package com.melnevo.ide.eclipse;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.URI;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Eclipse plug-in's jobs, run once by the host example (stubs/eclipse/run-example.sh: a real Equinox framework
 * and workbench with the plug-in's bundle and the stand-ins' bundle installed as built, the server stand-in on
 * 127.0.0.1) and checked one job per test against what the plug-in's screens showed. Needs a display: the example runs
 * under Xvfb ({@code xvfb-run}).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EclipsePluginJobsTest {

	private String output;

	@BeforeAll
	void runExample(@TempDir Path work) throws Exception {
		assumeTrue(Files.isExecutable(Path.of("/usr/bin/xvfb-run")), "xvfb-run is needed");
		Path root = Path.of("").toAbsolutePath();
		while (!Files.exists(root.resolve("stubs/eclipse/run-example.sh"))) {
			root = root.getParent();
		}
		ProcessBuilder builder = new ProcessBuilder("bash", root.resolve("stubs/eclipse/run-example.sh").toString(),
				classPath(), work.resolve("example").toString()).redirectErrorStream(true);
		builder.environment().put("JAVA_HOME", System.getProperty("java.home"));
		Process process = builder.start();
		byte[] bytes = process.getInputStream().readAllBytes();
		assertTrue(process.waitFor(10, TimeUnit.MINUTES));
		output = new String(bytes, StandardCharsets.UTF_8);
		assertTrue(output.contains("Host application ended with 0"), output);
	}

	/** The test class path (the platform, the plug-in, the stand-ins), however the test runner passes it. */
	private static String classPath() {
		String surefire = System.getProperty("surefire.test.class.path");
		if (surefire != null) {
			return surefire;
		}
		if (Thread.currentThread().getContextClassLoader() instanceof URLClassLoader loader) {
			return Arrays.stream(loader.getURLs()).map(url -> Path.of(URI.create(url.toString())).toString())
					.collect(Collectors.joining(File.pathSeparator));
		}
		return System.getProperty("java.class.path");
	}

	/** Asserts that the output shows the pattern ({@code .*?} between lines: log lines of the workbench interleave). */
	private void assertShown(String regex) {
		assertTrue(Pattern.compile(regex, Pattern.MULTILINE | Pattern.DOTALL).matcher(output).find(),
				() -> "not shown: " + regex + System.lineSeparator() + output);
	}

	@Test
	void serverPreferencePageAddsEditsAndRemovesServers() {
		assertShown("\\[server dialog\\] empty URL -> message ' Missing URL', OK enabled: false");
		assertShown("\\[server dialog\\] Validate -> message ' Successfully connected to server\\.'");
		assertShown("\\[server page\\] rows after remove: \\[http://127\\.0\\.0\\.1:\\d+/ \\(alice\\)\\]");
		assertShown("\\[secure storage\\] http://127\\.0\\.0\\.1:\\d+/ user alice");
	}

	@Test
	void untouchedAddDialogStartsWithTheMissingUrlAndRefusesOk() {
		assertShown("\\[server dialog\\] untouched -> message ' Missing URL', OK enabled: false, Validate enabled: false");
	}

	@Test
	void serverPagesOkRefreshesTheFindingsView() {
		assertShown("server added, nothing selected: There are no findings for this resource\\.");
		assertShown("server added, Main\\.java selected in the Project Explorer: rows \\[Open task: FIXME \\(Main\\.java\\), "
				+ "Open task: TODO \\(Main\\.java\\)\\], toolbar icon \\[[^\\]]*server_reachable\\.png\\]");
	}

	@Test
	void serverWithAnInvalidLicenseCountsAsReachable() {
		assertShown("after the pre-commit's license failure: '', rows \\[Open task: TODO \\(Main\\.java\\)\\]");
	}

	@Test
	void findingsViewsRefreshButtonFetchesAgainAndWaitsForTheSapSystem() {
		assertShown("\\[view toolbar\\] \\[.*com\\.melnevo\\.ide\\.refreshFindings\\]");
		assertShown("\\[refresh\\] pressed for Main\\.java((?!\\[refresh\\] done).)*GET [^\\n]*/findings/list/with-count"
				+ "\\?uniform-path=src%2FMain\\.java");
		assertShown("\\[sap sync\\] timeout 6 s, after [3-5] s: 'Connection Error': .*Server license is invalid or expired");
	}

	@Test
	void serverStatusToolbarCommandOpensThePreferences() {
		assertShown("\\[toolbar\\] command 'Melnevo Servers' handled: true.*?\\[server dialog\\]");
		assertShown("\\[toolbar\\] icon \\[platform:/plugin/com\\.melnevo\\.ide/icons/server_reachable\\.png\\]");
	}

	@Test
	void findingsViewShowsTheSelectedFilesFindingsAndItsStatusMessages() {
		assertShown("\\[findings view\\] rows for Main\\.java: \\[Open task: FIXME \\(Main\\.java\\), Open task: TODO \\(Main\\.java\\)\\]");
		assertShown("no server yet: Currently no servers are configured!");
		assertShown("project without .melnevo.toml: Melnevo is disabled for this project. \\[Enable Melnevo");
		assertShown("\\[view menu\\] on Unused import `java.util.List`: \\[Open in Web Browser, , Flag as Tolerated\\.\\.\\., "
				+ "Flag as False Positive\\.\\.\\., Go to.*?\\[findings view\\] rows after the flag: \\[\\]");
	}

	@Test
	void openingAndSavingFetchFindingsAsMarkers() {
		assertShown("\\[markers\\] src/Util.java: 1.*?line 1-1 severity 1: Unused import `java.util.List`");
		assertShown("\\[markers\\] src/Main.java: 2.*?.*\\[save\\] markers removed, file saved.*?\\[markers\\] src/Main.java: 2");
	}

	@Test
	void rulerMenuOpensFindingInBrowserAndFlagsIt() {
		assertShown("\\[ruler menu\\]   Flag as False Positive...");
		assertShown("\\[browser\\] received: http://127\\.0\\.0\\.1:\\d+/findings\\.html#details/demo\\?id=F-2");
		assertShown("findings fetched again after the flag:.*?\\[markers\\] src/Main.java: 1.*?line 3-3");
	}

	@Test
	void automaticPreCommitToggleAndPreCommitEndWithLicenseNotification() {
		assertShown("\\[pre-commit toggle\\] clicked: automatic pre-commit false, item checked false");
		assertShown("\\[pre-commit toggle\\] clicked: automatic pre-commit true, item checked true");
		assertShown("\\[pre-commit notification\\] .*Server license is invalid or expired");
		assertShown("\\[pre-commit notification\\] text cut at the right edge: \\[\\]");
	}

	@Test
	void propertyPageOpensFromTheViewAndTheNotificationAndStoresTheAdtSettings() {
		assertShown("\\[property page\\] from the view's button: .*Server Name: \\| Project Name: \\| SAP system update");
		assertShown("\\[adt notification\\] .*No Mapping Found.*\\[property page\\] from the notification's link: .*Server Name");
		assertShown("\\[property page\\] reopened: enabled true, \\[http://127\\.0\\.0\\.1:\\d+/: .*, abap-demo: .*, 1: \\[");
	}

	@Test
	void adtObjectsMapThroughThePropertyPagesServerAndProject() {
		assertShown("\\[markers\\] sap/bc/adt/oo/classes/zcl_demo/source/main: 1\\s+line 2-2 severity 1: Empty method");
		assertShown("\\[markers\\] sap/bc/adt/programs/programs/zdemo_report/source/main: 1\\s+line 1-1 severity 2: Obsolete");
	}

	@Test
	void sapSyncWaitsTheTimeoutSetOnThePropertyPage() {
		// The stand-in's SAP system update takes 3 s: only the page's 1 s ends the wait before.
		assertShown("\\[sap sync\\] after [0-2] s: 'Timeout': Timeout while updating the SAP system: S4H");
	}

	@Test
	void plainProjectsPropertyPageStoresItsControlsAndReportsMistakes() {
		assertShown("\\[plain project\\] 'No Melnevo server configured'");
		assertShown("\\[property page\\] auto mapping: .*holds none of the files of plain");
		assertShown("plain project reopened: .*demo: .*, branch release/1\\.0, mappings \\[docs/ -> documentation/\\]");
	}

	@Test
	void abapActivationFetchesFindingsOfTheActivatedObject() {
		assertShown("\\[adt\\] activation of src/Main.java reported.*?\\[markers\\] src/Main.java: 1");
	}
}
