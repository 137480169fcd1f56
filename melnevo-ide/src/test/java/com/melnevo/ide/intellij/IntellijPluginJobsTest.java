package com.melnevo.ide.intellij;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.ide.BrowserUtil;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.ActionUiKind;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.impl.SimpleDataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.wm.impl.status.EditorBasedStatusBarPopup;
import com.intellij.stand_in.PluginExample;
import com.intellij.stand_in.PluginHost;
import com.intellij.stand_in.StandInEditor;
import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.impl.MelnevoIdeServiceClient;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.findings.services.IFindingFetchStateService;
import com.melnevo.ide.commons.findings.ui.FileResourceNode;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.impl.ServiceRegistry;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.intellij.model.ResourceReferences;
import com.melnevo.ide.intellij.plugin.IntellijServiceRegistry;
import com.melnevo.stub.server.StubServer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The IntelliJ plugin's jobs, run through the classes its plugin.xml registers, loaded by the stand-in host on a git
 * working copy mapped to the server stand-in. Headless: no frame is shown. The jobs run in order on one project.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class IntellijPluginJobsTest {

	private static final String ACTIONS = "com.melnevo.ide.intellij.actions.";

	private StubServer server;
	private PluginHost host;
	private Path folder;
	private StandInEditor main;
	private JTable table;

	@BeforeAll
	void openProject(@TempDir Path temp) throws Exception {
		System.setProperty("java.awt.headless", "true");
		Path data = temp.resolve("data.json");
		Files.writeString(data, """
				{"users": {"alice": "s3cret"}, "requireFlagRationale": true, "projects": [{"id": "demo", "name": "Demo",
				 "defaultBranch": "main", "checkDescriptions": [{"typeId": "t.todo", "name": "Open task",
				 "description": "A TODO is left."}], "branches": {"main": {"files": ["src/Main.java", "src/Util.java"],
				 "findings": [
				  {"id": "F-1", "path": "src/Main.java", "startLine": 3, "endLine": 3, "message": "Open task: TODO",
				   "assessment": "YELLOW", "category": "Documentation", "group": "Open tasks", "typeId": "t.todo"},
				  {"id": "F-2", "path": "src/Main.java", "startLine": 7, "endLine": 9, "message": "Open task: FIXME",
				   "assessment": "RED", "category": "Documentation", "group": "Open tasks", "typeId": "t.todo"},
				  {"id": "F-3", "path": "src/Util.java", "startLine": 1, "endLine": 1, "message": "Unused import",
				   "assessment": "YELLOW", "category": "Code Anomalies", "group": "Unused code", "typeId": "t.todo"}]}}}]}
				""");
		server = StubServer.start(0, data);
		folder = PluginExample.makeFolder(Files.createDirectories(temp.resolve("demo")), server.getUrl());
		host = PluginHost.startApplication();
		host.openProject(folder);
	}

	@AfterAll
	void stop() {
		DialogBuilder.setAutomaticAnswer(null);
		server.stop();
	}

	@Test
	@Order(1)
	void settingsPageStoresServerAndTestsConnection() throws Exception {
		IMelnevoServerManager servers = IntellijServiceRegistry.forApplicationScope().getService(IMelnevoServerManager.class);
		assertTrue(PluginExample.configureServer(host, "", "alice", "s3cret").contains("The URL is not valid."));
		assertTrue(servers.getAllServerUrls().isEmpty());

		String shown = PluginExample.configureServer(host, server.getUrl().toString(), "alice", "s3cret");
		assertTrue(shown.contains("Connection successful"), shown);
		assertEquals(1, servers.getAllServerUrls().size());
		String reopened = PluginExample.reopenSettingsPage(host);
		assertEquals(3, reopened.split("TestPassed", -1).length - 1, reopened);
	}

	@Test
	@Order(2)
	void openingFileShowsFindingsInWindowStatusBarGutterAndProblemsTab() throws Exception {
		// with automatic pre-commit analysis (on by default) the stand-in's license check refuses the fetch
		assertEquals("true -> false (Automatic Pre-Commit Analysis)", PluginExample.toggle(host, "EnableAutomaticPreCommitAnalysis"));
		host.openFile(folder.resolve("src/Util.java"));
		main = host.openFile(folder.resolve("src/Main.java"));
		table = PluginExample.findingsTable(host);
		PluginExample.waitFor(() -> PluginExample.rows(table).contains("FIXME"), "findings in the tool window");

		assertTrue(PluginExample.rows(table).contains("Open task: TODO | Documentation | Open tasks | 3"));
		EditorBasedStatusBarPopup widget = (EditorBasedStatusBarPopup) host.getStatusBarWidget();
		PluginHost.onUiThread(widget::update);
		assertEquals("Melnevo: findings are up to date", widget.getComponent().getToolTipText());
		assertEquals(1, main.getLineMarkerRenderers().size());
		assertEquals(List.of("WEAK WARNING: Melnevo: Unused import [Flag as False Positive, Flag as Tolerated]"),
				host.annotate(folder.resolve("src/Util.java")));
	}

	@Test
	@Order(3)
	void refreshFetchesAgain() throws Exception {
		server.clearRequestLog();
		PluginHost.performAction(ACTIONS + "RefreshFindings", PluginHost.dataContext(table));
		PluginExample.waitFor(() -> server.getRequestLog().stream().anyMatch(r -> r.contains("findings/list")), "refetch");
	}

	@Test
	@Order(4)
	void flagFindingAsFalsePositiveWithRationale() throws Exception {
		DialogBuilder.setAutomaticAnswer(panel -> {
			((JTextField) panel).setText("Generated code");
			return Messages.OK;
		});
		PluginExample.selectRow(table, "FIXME");
		PluginHost.performAction(ACTIONS + "FlagFindingAsFalsePositive", PluginHost.dataContext(table));
		PluginExample.waitFor(() -> !PluginExample.rows(table).contains("FIXME"), "flagged finding to disappear");
		assertTrue(server.getRequestLog().stream().anyMatch(r -> r.startsWith("PUT") && r.contains("FALSE_POSITIVE")));
	}

	@Test
	@Order(5)
	void openFindingFileAndEditorResourceInBrowser() throws Exception {
		int before = BrowserUtil.getOpenedUris().size();
		PluginExample.selectRow(table, "TODO");
		PluginHost.performAction(ACTIONS + "OpenFindingInBrowser", PluginHost.dataContext(table));
		PluginExample.selectRow(table, "Main.java");
		PluginHost.performAction(ACTIONS + "OpenFileResourceInBrowser", PluginHost.dataContext(table));
		PluginHost.performAction(ACTIONS + "OpenResourceInBrowser", PluginHost.dataContext(main.getContentComponent()));
		PluginExample.waitFor(() -> BrowserUtil.getOpenedUris().size() == before + 3, "three URLs");
		String base = server.getUrl().toString();
		assertEquals(Set.of(base + "findings.html#details/demo?id=F-1&t=main%3AHEAD",
				base + "metrics/code/demo/src%2FMain.java?t=main%3AHEAD"),
				BrowserUtil.getOpenedUris().subList(before, before + 3).stream().map(Object::toString).collect(Collectors.toSet()));
	}

	@Test
	@Order(6)
	void openCheckDescriptionAndFindingInEditor() throws Exception {
		PluginExample.selectRow(table, "TODO");
		PluginHost.performAction(ACTIONS + "OpenCheckDescription", PluginHost.dataContext(table));
		PluginExample.waitFor(() -> PluginExample.descendants(host.getToolWindow("Check Descriptions").getComponent(),
				JTextComponent.class).stream().anyMatch(t -> t.getText().contains("A TODO is left.")), "check description");

		PluginHost.onUiThread(() -> FileEditorManager.getInstance(host.getProject()).setSelectedTextEditor(null));
		PluginHost.performAction(ACTIONS + "OpenFindingInEditor", PluginHost.dataContext(table));
		PluginExample.waitFor(() -> FileEditorManager.getInstance(host.getProject()).getSelectedFiles().length > 0,
				"editor");
		assertEquals("Main.java", FileEditorManager.getInstance(host.getProject()).getSelectedFiles()[0].getName());
	}

	@Test
	@Order(7)
	void openFolderInBrowserFromProjectViewAndFindingsTree() throws Exception {
		int before = BrowserUtil.getOpenedUris().size();
		JComponent projectView = host.selectInProjectView(folder.resolve("src"));
		PluginHost.performAction(ACTIONS + "OpenResourceInBrowser", PluginHost.dataContext(projectView));
		// following the selection, the Findings tool window fetches the folder and shows it as a folder node
		PluginExample.waitFor(() -> PluginExample.rows(table).contains("Unused import"), "the folder's findings");
		PluginExample.selectRow(table, "src");
		PluginHost.performAction(ACTIONS + "OpenFolderResourceInBrowser", PluginHost.dataContext(table));
		PluginExample.waitFor(() -> BrowserUtil.getOpenedUris().size() == before + 2, "two URLs");
		String url = server.getUrl() + "metrics/code/demo/src?t=main%3AHEAD";
		assertEquals(List.of(url, url), BrowserUtil.getOpenedUris().subList(before, before + 2).stream()
				.map(Object::toString).toList());
	}

	@Test
	@Order(8)
	void openRemoteResourceInBrowser() throws Exception {
		// no window of the plugin offers a remote resource as selected item: the file node of the tree carries one
		PluginExample.selectRow(table, "Util.java");
		RemoteResourceReference remote = ((FileResourceNode) PluginHost.dataContext(table)
				.getData(PlatformCoreDataKeys.SELECTED_ITEM)).remoteResource();
		assertFalse(PluginHost.performAction(ACTIONS + "OpenRemoteResourceInBrowser", selected(remote.asAbsent()))
				.getPresentation().isEnabled());
		int before = BrowserUtil.getOpenedUris().size();
		PluginHost.performAction(ACTIONS + "OpenRemoteResourceInBrowser", selected(remote));
		PluginExample.waitFor(() -> BrowserUtil.getOpenedUris().size() > before, "the remote resource's URL");
		assertEquals(server.getUrl() + "metrics/code/demo/src%2FUtil.java?t=main%3AHEAD",
				BrowserUtil.getOpenedUris().get(before).toString());
		// a toolbar keeps one presentation: hidden while no resource is selected, it shows again for one
		AnAction action = ActionManager.getInstance().getAction(ACTIONS + "OpenRemoteResourceInBrowser");
		Presentation presentation = new Presentation();
		for (Object item : List.of("no resource", remote)) {
			PluginHost.onUiThread(() -> action.update(AnActionEvent.createEvent(action, selected(item), presentation,
					ActionPlaces.UNKNOWN, ActionUiKind.NONE, null)));
		}
		assertTrue(presentation.isVisible());
	}

	private DataContext selected(Object item) {
		return SimpleDataContext.builder().add(CommonDataKeys.PROJECT, host.getProject())
				.add(PlatformCoreDataKeys.SELECTED_ITEM, item).build();
	}

	@Test
	@Order(9)
	void verifyConfigurationNotifies() throws Exception {
		int shown = notifications().size();
		PluginHost.performAction(ACTIONS + "VerifyIdeConfiguration", SimpleDataContext.builder()
				.add(CommonDataKeys.PROJECT, host.getProject())
				.add(CommonDataKeys.VIRTUAL_FILE, LocalFileSystem.getInstance().findFileByNioFile(folder)).build());
		PluginExample.waitFor(() -> notifications().stream().skip(shown).anyMatch(n -> n.getGroupId().endsWith(
				"VerifyIdeConfigurationFinished")), "verification notification");
	}

	@Test
	@Order(10)
	void togglesFlipTheirPreferences() {
		UiPreferences preferences = host.getProject().getService(UiPreferences.class);
		boolean follow = preferences.isFollowSelectedResource();
		assertEquals((follow) + " -> " + (!follow) + " (Follow Selection)", PluginExample.toggle(host, "FollowSelection"));
		assertEquals(!follow, preferences.isFollowSelectedResource());
		for (String toggle : List.of("NavigateWithSingleClick", "DetailedFileIcons", "ShowAssessmentInEditorGutter",
				"ShowOnlyPreCommitFindingsInEditorGutter", "ShowFindingsInProblemsTab")) {
			String result = PluginExample.toggle(host, toggle);
			assertTrue(result.startsWith("true -> false") || result.startsWith("false -> true"), result);
		}
		assertTrue(host.annotate(folder.resolve("src/Util.java")).isEmpty(), "Problems tab switched off");
	}

	@Test
	@Order(11)
	void savingWithAutomaticPreCommitReportsTheInvalidLicense() throws Exception {
		PluginExample.toggle(host, "EnableAutomaticPreCommitAnalysis");
		int shown = notifications().size();
		Path file = folder.resolve("src/Main.java");
		host.editAndSave(file, Files.readString(file) + "// edited\n");
		PluginExample.waitFor(() -> notifications().stream().skip(shown)
				.anyMatch(n -> n.getContent().contains("license is invalid")), "license notification");
	}

	@Test
	@Order(12)
	void deletingFileClearsItsFindings() throws Exception {
		Path util = folder.resolve("src/Util.java");
		ResourceReference resource = ResourceReferences
				.fromVirtualFile(LocalFileSystem.getInstance().findFileByNioFile(util)).orElseThrow();
		IServiceRegistry registry = IntellijServiceRegistry.forProjectScope(host.getProject());
		IFindingFetchStateService states = registry.getService(IFindingFetchStateService.class);
		assertTrue(states.getResult(resource).orElseThrow().<Boolean>map(success -> !success.getFindings().isEmpty(), failure -> false));
		host.deleteFile(util);
		// the deletion goes through pre-commit, which the stand-in's license check refuses: the findings are replaced
		PluginExample.waitFor(() -> states.getResult(resource).orElseThrow().<Boolean>map(success -> false,
				failure -> failure.getMessage().contains("invalid license")), "findings of the deleted file replaced");
	}

	@Test
	@Order(13)
	void deletingFileClearsItsFindingsBehindTheLicenseCheck() throws Exception {
		ServiceRegistry application = (ServiceRegistry) IntellijServiceRegistry.forApplicationScope();
		IMelnevoConnectorService original = application.getService(IMelnevoConnectorService.class);
		application.registerService(licenseCheckDisabledConnector(original));
		try {
			Path file = folder.resolve("src/Main.java");
			ResourceReference resource = ResourceReferences
					.fromVirtualFile(LocalFileSystem.getInstance().findFileByNioFile(file)).orElseThrow();
			IFindingFetchStateService states = IntellijServiceRegistry.forProjectScope(host.getProject())
					.getService(IFindingFetchStateService.class);
			host.editAndSave(file, Files.readString(file) + "// saved again\n");
			PluginExample.waitFor(() -> findings(states, resource).map(findings -> findings > 0).orElse(false),
					"pre-commit findings of the saved file");
			host.deleteFile(file);
			PluginExample.waitFor(() -> findings(states, resource).map(findings -> findings == 0).orElse(false),
					"findings of the deleted file cleared");
		} finally {
			application.registerService(original);
		}
	}

	/** The number of findings of a successful fetch of the resource, empty while there is none. */
	private static Optional<Integer> findings(IFindingFetchStateService states, ResourceReference resource) {
		return states.getResult(resource).flatMap(result -> result.<Optional<Integer>>map(
				success -> Optional.of(success.getFindings().size()), failure -> Optional.empty()));
	}

	/**
	 * A connector that forwards each call to the same-named method of a client built with its
	 * {@code disableLicenseCheckForTesting} flag, and calls no client has to the given connector.
	 */
	private static IMelnevoConnectorService licenseCheckDisabledConnector(IMelnevoConnectorService original) {
		Map<MelnevoConnectionDetails, MelnevoIdeServiceClient> clients = new ConcurrentHashMap<>();
		return (IMelnevoConnectorService) Proxy.newProxyInstance(IMelnevoConnectorService.class.getClassLoader(),
				new Class<?>[] { IMelnevoConnectorService.class }, (proxy, method, args) -> {
					Optional<Method> target = Arrays.stream(MelnevoIdeServiceClient.class.getMethods())
							.filter(candidate -> args != null && candidate.getName().equals(method.getName())
									&& candidate.getParameterCount() == args.length - 1)
							.findFirst();
					try {
						if (target.isEmpty()) {
							return method.invoke(original, args);
						}
						MelnevoIdeServiceClient client = clients.computeIfAbsent((MelnevoConnectionDetails) args[0],
								details -> new MelnevoIdeServiceClient(details, credentials -> "Basic "
										+ Base64.getEncoder().encodeToString((credentials.getUsername() + ":"
												+ credentials.getAccessKey().orElseThrow()).getBytes(StandardCharsets.UTF_8)),
										"test", new MelnevoVersion(2026, 5), true));
						return target.get().invoke(client, Arrays.copyOfRange(args, 1, args.length));
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}

	private static List<Notification> notifications() {
		return NotificationGroupManager.getInstance().getShownNotifications();
	}
}
