/*
 * Part of the IntelliJ Platform stand-in, with no platform class of this name: a short example that does the IDE's
 * part for the plugin on the class path (no IDE can run here) and walks through the plugin's jobs.
 */
package com.intellij.stand_in;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Toggleable;
import com.intellij.openapi.actionSystem.impl.SimpleDataContext;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.ide.BrowserUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Example: starts the server stand-in (from the class path, on 127.0.0.1 and a free port, with
 * {@code stubs/server/example-data.json} or the file given as first argument), makes a git working copy with a
 * {@code .melnevo.toml} pointing at it, loads the plugin through {@link PluginHost} as the IDE would, shows its windows
 * in a frame and runs the plugin's jobs, printing what each showed. A screenshot goes to the file given as second
 * argument (default {@code melnevo-intellij-example.png}). Needs a display (e.g. {@code xvfb-run -a}).
 */
public final class PluginExample {

	/** Action ids of the plugin. */
	private static final String ACTIONS = "com.melnevo.ide.intellij.actions.";

	private PluginExample() {
	}

	/** Runs the example; a step that throws ends it with exit code 1. */
	public static void main(String[] args) {
		try {
			run(args);
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	private static void run(String[] args) throws Exception {
		Path data = Path.of(args.length > 0 ? args[0] : "stubs/server/example-data.json");
		Path screenshot = Path.of(args.length > 1 ? args[1] : "melnevo-intellij-example.png");
		Class<?> serverClass = Class.forName("com.melnevo.stub.server.StubServer");
		Object server = serverClass.getMethod("start", int.class, Path.class).invoke(null, 0, data);
		URI serverUrl = (URI) serverClass.getMethod("getUrl").invoke(server);
		Path folder = makeFolder(Files.createTempDirectory("melnevo-example"), serverUrl);
		System.out.println("Server stand-in: " + serverUrl + ", folder: " + folder);

		PluginHost host = PluginHost.startApplication();
		host.openProject(folder);
		step("Settings page, empty server URL", configureServer(host, "", "alice", "s3cret"));
		step("Settings page, stand-in server", configureServer(host, serverUrl.toString(), "alice", "s3cret"));
		step("Settings page, reopened", reopenSettingsPage(host));

		// Findings of the server's branch; with automatic pre-commit analysis on (the default), the stand-in's
		// license check refuses the fetch (see the save step).
		step("Toggle EnableAutomaticPreCommitAnalysis", toggle(host, "EnableAutomaticPreCommitAnalysis"));
		StandInEditor util = host.openFile(folder.resolve("src/Util.java"));
		StandInEditor main = host.openFile(folder.resolve("src/Main.java"));
		JFrame frame = showFrame(host);
		showEditor(frame, main);
		focus(main.getContentComponent());
		JTable table = findingsTable(host);
		waitFor(() -> table.getRowCount() > 1, "findings in the Findings tool window");
		step("Findings tool window", rows(table));
		step("Status bar widget", widgetText(host.getStatusBarWidget()));
		step("Editor gutter renderers of Main.java", main.getLineMarkerRenderers().toString());
		step("Problems-tab annotations of Util.java", host.annotate(folder.resolve("src/Util.java")).toString());
		selectRow(table, "FIXME");
		PluginHost.flushUi();
		Thread.sleep(500);
		Rectangle bounds = frame.getBounds();
		BufferedImage image = new Robot().createScreenCapture(bounds);
		ImageIO.write(image, "png", screenshot.toFile());
		System.out.println("Screenshot: " + screenshot.toAbsolutePath());

		int requests = requestCount(server);
		PluginHost.performAction(ACTIONS + "RefreshFindings", PluginHost.dataContext(table));
		waitFor(() -> requestCount(server) > requests, "a new request after refresh");
		step("Refresh", "server requests " + requests + " -> " + requestCount(server));

		DialogBuilder.setAutomaticAnswer(panel -> {
			((JTextField) panel).setText("Generated code");
			return Messages.OK;
		});
		selectRow(table, "FIXME");
		PluginHost.performAction(ACTIONS + "FlagFindingAsFalsePositive", PluginHost.dataContext(table));
		Thread.sleep(1000);
		step("Flag as false positive", requestLog(server).stream().filter(r -> r.startsWith("PUT")).toList() + "\n    "
				+ rows(table));

		selectRow(table, "TODO");
		PluginHost.performAction(ACTIONS + "OpenFindingInBrowser", PluginHost.dataContext(table));
		selectRow(table, "Main.java");
		PluginHost.performAction(ACTIONS + "OpenFileResourceInBrowser", PluginHost.dataContext(table));
		PluginHost.performAction(ACTIONS + "OpenResourceInBrowser", PluginHost.dataContext(main.getContentComponent()));
		Thread.sleep(1500);
		step("Open in browser", BrowserUtil.getOpenedUris().toString());

		// A folder selected in the Project view: the editor's action opens it; following the selection, the Findings
		// tool window shows the folder's findings under a folder node, whose action opens it too.
		int beforeFolder = BrowserUtil.getOpenedUris().size();
		javax.swing.JComponent projectView = host.selectInProjectView(folder.resolve("src"));
		PluginHost.performAction(ACTIONS + "OpenResourceInBrowser", PluginHost.dataContext(projectView));
		waitFor(() -> rows(table).contains("Unused import"), "the folder's findings in the Findings tool window");
		selectRow(table, "src");
		PluginHost.performAction(ACTIONS + "OpenFolderResourceInBrowser", PluginHost.dataContext(table));
		waitFor(() -> BrowserUtil.getOpenedUris().size() >= beforeFolder + 2, "the folder's URLs");
		step("Open folder in browser", rows(table) + "\n    " + BrowserUtil.getOpenedUris().subList(beforeFolder,
				BrowserUtil.getOpenedUris().size()));

		// No window of the plugin offers a remote resource as selected item (the file node carries one): the host
		// offers it as a selection would.
		selectRow(table, "Util.java");
		Object fileNode = PluginHost.dataContext(table).getData(
				com.intellij.openapi.actionSystem.PlatformCoreDataKeys.SELECTED_ITEM);
		Object remote = fileNode.getClass().getMethod("remoteResource").invoke(fileNode);
		int beforeRemote = BrowserUtil.getOpenedUris().size();
		PluginHost.performAction(ACTIONS + "OpenRemoteResourceInBrowser", SimpleDataContext.builder()
				.add(CommonDataKeys.PROJECT, host.getProject())
				.add(com.intellij.openapi.actionSystem.PlatformCoreDataKeys.SELECTED_ITEM, remote).build());
		waitFor(() -> BrowserUtil.getOpenedUris().size() > beforeRemote, "the remote resource's URL");
		step("Open remote resource in browser", BrowserUtil.getOpenedUris().get(beforeRemote).toString());

		selectRow(table, "TODO");
		PluginHost.performAction(ACTIONS + "OpenCheckDescription", PluginHost.dataContext(table));
		Thread.sleep(1000);
		step("Check Descriptions tool window", tabs(host.getToolWindow("Check Descriptions").getComponent()));

		PluginHost.performAction(ACTIONS + "OpenFindingInEditor", PluginHost.dataContext(table));
		Thread.sleep(500);
		step("Open finding in editor", String.valueOf(
				com.intellij.openapi.fileEditor.FileEditorManager.getInstance(host.getProject()).getSelectedTextEditor()));

		PluginHost.performAction(ACTIONS + "FlagFindingAsTolerated", PluginHost.dataContext(table));
		Thread.sleep(1000);
		step("Flag as tolerated", requestLog(server).stream().filter(r -> r.startsWith("PUT")).toList() + "\n    "
				+ rows(table));

		DataContext folderContext = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, host.getProject())
				.add(CommonDataKeys.VIRTUAL_FILE, LocalFileSystem.getInstance().findFileByNioFile(folder)).build();
		int shown = notifications().size();
		PluginHost.performAction(ACTIONS + "VerifyIdeConfiguration", folderContext);
		waitFor(() -> notifications().size() > shown, "a notification");
		step("Verify configuration", notifications().subList(shown, notifications().size()).toString());

		// The GitHub plugin's part (its stand-in): a connection of the project to a GitHub repository and a selected
		// pull request in the data context.
		org.jetbrains.plugins.github.pullrequest.GHRepositoryConnectionManager connections =
				new org.jetbrains.plugins.github.pullrequest.GHRepositoryConnectionManager();
		host.getProject().registerService(connections.getClass(), connections.getClass());
		host.getProject().getService(connections.getClass()).connect(new org.jetbrains.plugins.github.util.GHGitRepositoryMapping(
				new org.jetbrains.plugins.github.api.GHRepositoryCoordinates(
						new org.jetbrains.plugins.github.api.GHRepositoryPath("example", "demo")),
				() -> LocalFileSystem.getInstance().findFileByNioFile(folder)));
		int opened = BrowserUtil.getOpenedUris().size();
		PluginHost.performAction(ACTIONS + "OpenGitHubPullRequestInBrowser", SimpleDataContext.builder()
				.add(CommonDataKeys.PROJECT, host.getProject())
				.add(org.jetbrains.plugins.github.pullrequest.action.GHPRActionKeys.getPULL_REQUEST_ID(),
						(org.jetbrains.plugins.github.pullrequest.data.GHPRIdentifier) () -> 42).build());
		waitFor(() -> BrowserUtil.getOpenedUris().size() > opened, "the pull request in the browser");
		step("Open GitHub pull request in Melnevo", BrowserUtil.getOpenedUris().get(opened).toString());

		for (String toggle : List.of("NavigateWithSingleClick", "DetailedFileIcons", "ShowAssessmentInEditorGutter",
				"ShowOnlyPreCommitFindingsInEditorGutter", "ShowFindingsInProblemsTab", "FollowSelection",
				"EnableAutomaticPreCommitAnalysis")) {
			step("Toggle " + toggle, toggle(host, toggle));
		}

		int beforeSave = notifications().size();
		host.editAndSave(folder.resolve("src/Main.java"), Files.readString(folder.resolve("src/Main.java")) + "// edited\n");
		waitFor(() -> notifications().size() > beforeSave, "a notification after saving");
		step("Save with automatic pre-commit analysis", notifications().subList(beforeSave, notifications().size()).toString());

		host.deleteFile(folder.resolve("src/Util.java"));
		Thread.sleep(500);
		// the deletion goes through pre-commit, which the stand-in's license check refuses: Util.java's findings are
		// replaced by that failure (the test of this job reads the fetch state)
		step("Delete Util.java", "file valid: " + util.getFile().isValid() + ", gutter of its editor: "
				+ util.getLineMarkerRenderers().size() + " renderer; last request " + lastRequests(server, 1));

		serverClass.getMethod("stop").invoke(server);
		System.exit(0);
	}

	/**
	 * Makes the example folder: a git working copy (branch main, one commit) with {@code .melnevo.toml} for project
	 * "demo" on the server, {@code src/Main.java}, {@code src/Util.java} and {@code README.md}.
	 */
	public static @NotNull Path makeFolder(@NotNull Path folder, @NotNull URI serverUrl) throws IOException, InterruptedException {
		Files.createDirectories(folder.resolve("src"));
		Files.writeString(folder.resolve(".melnevo.toml"), "version = \"1.0\"\nroot = true\n[server]\nurl = \""
				+ serverUrl + "\"\n[project]\nid = \"demo\"\n");
		Files.writeString(folder.resolve("src/Main.java"), """
				public class Main {
					public static void main(String[] args) {
						// TODO greet by name
						System.out.println("Hello");
					}

					// FIXME
					void unused() {
					}
				}
				""");
		Files.writeString(folder.resolve("src/Util.java"), "import java.util.List;\n\nclass Util {\n}\n");
		Files.writeString(folder.resolve("README.md"), "# Demo\n");
		git(folder, "init", "-q", "-b", "main");
		git(folder, "add", ".");
		git(folder, "-c", "user.name=Example", "-c", "user.email=example@localhost", "commit", "-q", "-m", "Demo");
		return folder;
	}

	private static void git(Path folder, String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<>(List.of("git"));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).directory(folder.toFile()).inheritIO().start();
		if (process.waitFor() != 0) {
			throw new IOException("git " + String.join(" ", args) + " failed");
		}
	}

	/**
	 * Opens the registered settings page, adds a server with the given URL, user and access key, applies it and
	 * presses "test connection"; returns the text the page shows and the stored server URLs.
	 */
	public static @NotNull String configureServer(@NotNull PluginHost host, String url, String user, String accessKey)
			throws Exception {
		Configurable page = host.createSettingsPage();
		JComponent[] component = new JComponent[1];
		PluginHost.onUiThread(() -> {
			component[0] = page.createComponent();
			page.reset();
		});
		PluginHost.onUiThread(() -> {
			button(component[0], "+").doClick();
			List<JTextComponent> fields = descendants(component[0], JTextComponent.class);
			List<JTextComponent> textFields = fields.stream().filter(f -> f instanceof JTextField && !(f instanceof JPasswordField)).toList();
			textFields.get(0).setText(user);
			textFields.get(1).setText(url);
			fields.stream().filter(JPasswordField.class::isInstance).findFirst().orElseThrow().setText(accessKey);
		});
		PluginHost.onUiThread(() -> {
			try {
				page.apply();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// The connection test runs in the background: wait (at most 20 s) until the page shows its outcome and the
		// check has finished (a later check cancels one still running, which then reports the server unreachable).
		String[] shown = new String[1];
		boolean idle;
		long deadline = System.currentTimeMillis() + 20_000;
		do {
			Thread.sleep(200);
			PluginHost.flushUi();
			idle = ProgressManager.getInstance().isIdle();
			PluginHost.onUiThread(() -> shown[0] = descendants(component[0], JLabel.class).stream()
					.filter(label -> label.isVisible() && label.getForeground() != null && label.getText() != null
							&& !label.getText().isBlank())
					.map(JLabel::getText).toList().toString());
		} while ((!shown[0].matches("(?s).*(Connection|not valid|[Ff]ailed|[Ee]rror).*")
				|| !idle) && System.currentTimeMillis() < deadline);
		return shown[0];
	}

	/**
	 * Opens the settings page again, as after an earlier Apply; returns its server entries with their state icons
	 * once the page has their state, after "Test Connection" and after "Apply" (the state is the same each time).
	 */
	public static @NotNull String reopenSettingsPage(@NotNull PluginHost host) throws Exception {
		Configurable page = host.createSettingsPage();
		JComponent[] component = new JComponent[1];
		PluginHost.onUiThread(() -> {
			component[0] = page.createComponent();
			page.reset();
		});
		String reopened = serverEntries(component[0]);
		PluginHost.onUiThread(() -> {
			descendants(component[0], JList.class).get(0).setSelectedIndex(0);
			button(component[0], "Test Connection").doClick();
		});
		String tested = serverEntries(component[0]);
		PluginHost.onUiThread(() -> {
			try {
				page.apply();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		String applied = serverEntries(component[0]);
		PluginHost.onUiThread(page::disposeUIResources);
		return "reopened " + reopened + ", Test Connection " + tested + ", Apply " + applied;
	}

	/** The entries of the page's server list with their icons, once none is pending and no check runs (at most 5 s). */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static String serverEntries(JComponent page) throws InterruptedException {
		JList list = descendants(page, JList.class).get(0);
		String[] shown = new String[1];
		boolean idle;
		long deadline = System.currentTimeMillis() + 5_000;
		do {
			Thread.sleep(200);
			PluginHost.flushUi();
			idle = ProgressManager.getInstance().isIdle();
			PluginHost.onUiThread(() -> {
				List<String> entries = new ArrayList<>();
				for (int i = 0; i < list.getModel().getSize(); i++) {
					JLabel entry = (JLabel) list.getCellRenderer().getListCellRendererComponent(list,
							list.getModel().getElementAt(i), i, false, false);
					entries.add(entry.getText() + " " + entry.getIcon());
				}
				shown[0] = entries.toString();
			});
		} while ((shown[0].contains("TestUnknown") || !idle) && System.currentTimeMillis() < deadline);
		return shown[0];
	}

	/** Fires the toggle action; returns its state before and after, and the preference it flips. */
	public static @NotNull String toggle(@NotNull PluginHost host, @NotNull String toggleId) {
		DataContext context = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, host.getProject()).build();
		AnAction action = ActionManager.getInstance().getAction(ACTIONS + toggleId);
		com.intellij.openapi.actionSystem.AnActionEvent update = com.intellij.openapi.actionSystem.AnActionEvent
				.createEvent(action, context, null, "example", com.intellij.openapi.actionSystem.ActionUiKind.NONE, null);
		PluginHost.onUiThread(() -> action.update(update));
		boolean before = Toggleable.isSelected(update.getPresentation());
		boolean after = Toggleable.isSelected(PluginHost.performAction(ACTIONS + toggleId, context).getPresentation());
		return before + " -> " + after + " (" + action.getTemplateText() + ")";
	}

	private static JFrame showFrame(PluginHost host) throws Exception {
		JFrame[] frame = new JFrame[1];
		PluginHost.onUiThread(() -> {
			JFrame f = new JFrame("Melnevo plugin on the IntelliJ stand-in");
			JSplitPane right = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JLabel("(editor)"),
					host.getToolWindow("Check Descriptions").getComponent());
			right.setResizeWeight(0.6);
			JSplitPane center = new JSplitPane(JSplitPane.VERTICAL_SPLIT, right,
					host.getToolWindow("Findings").getComponent());
			center.setResizeWeight(0.5);
			f.getContentPane().add(center, BorderLayout.CENTER);
			f.getContentPane().add(((com.intellij.openapi.wm.impl.status.EditorBasedStatusBarPopup) host
					.getStatusBarWidget()).getComponent(), BorderLayout.SOUTH);
			f.setSize(new Dimension(1100, 750));
			f.setVisible(true);
			frame[0] = f;
		});
		return frame[0];
	}

	private static void showEditor(JFrame frame, StandInEditor editor) {
		PluginHost.onUiThread(() -> {
			JSplitPane center = (JSplitPane) frame.getContentPane().getComponent(0);
			JSplitPane top = (JSplitPane) center.getTopComponent();
			top.setLeftComponent(editor.getComponent());
			frame.validate();
		});
	}

	private static void focus(JComponent component) {
		PluginHost.onUiThread(component::requestFocusInWindow);
	}

	/** The tree table of the Findings tool window. */
	public static @NotNull JTable findingsTable(@NotNull PluginHost host) {
		return descendants(host.getToolWindow("Findings").getComponent(), JTable.class).get(0);
	}

	/** The rows of the table, each as its cells' text. */
	public static @NotNull String rows(@NotNull JTable table) {
		List<String> rows = new ArrayList<>();
		PluginHost.onUiThread(() -> {
			for (int row = 0; row < table.getRowCount(); row++) {
				List<String> cells = new ArrayList<>();
				for (int column = 0; column < table.getColumnCount(); column++) {
					cells.add(cellText(table, row, column));
				}
				rows.add(String.join(" | ", cells));
			}
		});
		return String.join("\n    ", rows);
	}

	private static String cellText(JTable table, int row, int column) {
		if (column == 0 && table instanceof com.intellij.ui.treeStructure.treetable.TreeTable treeTable) {
			javax.swing.JTree tree = treeTable.getTree();
			Component node = tree.getCellRenderer().getTreeCellRendererComponent(tree,
					tree.getPathForRow(row).getLastPathComponent(), false, true, false, row, false);
			if (node instanceof com.intellij.ui.SimpleColoredComponent colored) {
				return colored.getCharSequence();
			}
		}
		Component rendered = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
		if (rendered instanceof com.intellij.ui.SimpleColoredComponent colored) {
			return colored.getCharSequence();
		}
		if (rendered instanceof JLabel label) {
			return label.getText();
		}
		return String.valueOf(table.getValueAt(row, column));
	}

	/**
	 * Selects (after expanding all) the first row whose text contains the given text, waiting (at most 20 s) for
	 * the tool window to show it: a refresh rebuilds the tree in the background.
	 */
	public static void selectRow(@NotNull JTable table, @NotNull String text) throws InterruptedException {
		boolean[] selected = new boolean[1];
		long deadline = System.currentTimeMillis() + 20_000;
		while (true) {
			PluginHost.onUiThread(() -> {
				if (table instanceof com.intellij.ui.treeStructure.treetable.TreeTable treeTable) {
					for (int row = 0; row < treeTable.getTree().getRowCount(); row++) {
						treeTable.getTree().expandRow(row);
					}
				}
				for (int row = 0; row < table.getRowCount(); row++) {
					if (cellText(table, row, 0).contains(text)) {
						table.setRowSelectionInterval(row, row);
						selected[0] = true;
						return;
					}
				}
			});
			if (selected[0]) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new IllegalStateException("No row with " + text);
			}
			Thread.sleep(200);
			PluginHost.flushUi();
		}
	}

	private static String widgetText(StatusBarWidget widget) {
		JComponent component = ((com.intellij.openapi.wm.impl.status.EditorBasedStatusBarPopup) widget).getComponent();
		String[] text = new String[1];
		PluginHost.onUiThread(() -> {
			((com.intellij.openapi.wm.impl.status.EditorBasedStatusBarPopup) widget).update();
			text[0] = component.getToolTipText() + " / icon " + ((JLabel) component).getIcon();
		});
		return text[0];
	}

	private static String tabs(JComponent toolWindowComponent) {
		List<String> texts = new ArrayList<>();
		PluginHost.onUiThread(() -> descendants(toolWindowComponent, JTextComponent.class).forEach(t -> texts.add(
				t.getText().replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").strip())));
		return texts.toString();
	}

	private static List<Notification> notifications() {
		return NotificationGroupManager.getInstance().getShownNotifications();
	}

	private static int requestCount(Object server) {
		return requestLog(server).size();
	}

	@SuppressWarnings("unchecked")
	private static List<String> requestLog(Object server) {
		try {
			return (List<String>) server.getClass().getMethod("getRequestLog").invoke(server);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String lastRequests(Object server, int count) {
		List<String> log = requestLog(server);
		return log.subList(Math.max(0, log.size() - count), log.size()).toString();
	}

	private static AbstractButton button(Container root, String text) {
		return descendants(root, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst()
				.orElseThrow(() -> new IllegalStateException("No button " + text));
	}

	/** The descendants of the given type, in component order. */
	public static <T> @NotNull List<T> descendants(@NotNull Container root, @NotNull Class<T> type) {
		List<T> result = new ArrayList<>();
		for (Component child : root.getComponents()) {
			if (type.isInstance(child)) {
				result.add(type.cast(child));
			}
			if (child instanceof Container container) {
				result.addAll(descendants(container, type));
			}
		}
		return result;
	}

	/** Waits up to 20 s for the condition. */
	public static void waitFor(@NotNull BooleanSupplier condition, @NotNull String what) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		if (!condition.getAsBoolean()) {
			throw new IllegalStateException("Timed out waiting for " + what);
		}
	}

	private static void step(String job, @Nullable String shown) {
		System.out.println("== " + job + ":\n    " + shown);
	}
}
