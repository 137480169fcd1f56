/*
 * Drives the plug-in from the "host-jobs" thread that HostApplication starts, acting as the
 * workbench and its user would: it opens editors and views, presses buttons, fills dialogs and
 * prints what the screens show, each step tagged in brackets on standard output. Every widget
 * access goes through HostApplication.ui, which runs it synchronously on the UI thread, or through
 * async when the action opens a modal dialog that would otherwise block this thread. Polling
 * helpers with fixed sleeps then wait for the new shell or markers. The steps share the project
 * field, the rulerMenu field and the workbench state they leave behind, so run keeps them in one
 * fixed order.
 */
package com.melnevo.stub.eclipse;

import static com.melnevo.stub.eclipse.HostApplication.ui;

import com.melnevo.ide.EclipseUtils;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.eclipse.IUiPreferences;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;
import com.melnevo.ide.findings.ActivationSuccessListener;
import com.melnevo.ide.findings.FindingsContributionItem;
import com.sap.adt.tools.core.IAdtObjectReference;
import com.melnevo.ide.findings.FindingsMarkerUtils;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.core.commands.Command;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.model.application.ui.menu.MHandledToolItem;
import org.eclipse.e4.ui.model.application.ui.menu.MToolItem;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * The plug-in's jobs, run as the workbench and its user would run them (part of the host stand-in): each step
 * drives the plug-in's screens through their widgets and prints what they show.
 */
final class HostJobs {

	private static final Path BROWSER_LOG = Path.of(System.getProperty(HostApplication.BROWSER_LOG_PROPERTY));

	private IProject project;

	private Menu rulerMenu;

	/**
	 * createProject must come first because it sets project, which later steps use. rulerMenu
	 * casts the active editor to ITextEditor and relies on Main.java being left active by
	 * findingsOnOpenAndSave.
	 */
	void run() throws Exception {
		createProject();
		viewMessage("no server yet", null);
		automaticPreCommitToggle(false);
		serverPreferencePage();
		findingsOnOpenAndSave();
		refreshButton();
		rulerMenu();
		viewMenu();
		viewMessage("project without .melnevo.toml", "notes.txt");
		automaticPreCommitToggle(true);
		preCommitOnSave();
		abapActivation();
		adtProjectPropertyPage();
	}

	/** The workspace project over the git working copy the launcher made. */
	private void createProject() throws Exception {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		Path workingCopy = Path.of(System.getProperty(HostApplication.WORKING_COPY_PROPERTY));
		project = workspace.getRoot().getProject("demo");
		IProjectDescription description = workspace.newProjectDescription("demo");
		description.setLocationURI(workingCopy.toUri());
		project.create(description, null);
		project.open(null);
		System.out.println("[project] " + project.getName() + " over " + project.getLocationURI());
		Path plainFolder = Files.createDirectories(workingCopy.resolveSibling("plain"));
		Files.writeString(plainFolder.resolve("notes.txt"), "no Melnevo configuration here\n");
		IProject plain = workspace.getRoot().getProject("plain");
		IProjectDescription plainDescription = workspace.newProjectDescription("plain");
		plainDescription.setLocationURI(plainFolder.toUri());
		plain.create(plainDescription, null);
		plain.open(null);
	}

	/**
	 * Opens the file (of project "demo", or of project "plain" for notes.txt; none for null) and prints the findings
	 * view's message.
	 */
	private void viewMessage(String situation, String path) throws Exception {
		if (path != null) {
			IProject owner = path.equals("notes.txt") ? ResourcesPlugin.getWorkspace().getRoot().getProject("plain") : project;
			ui(() -> IDE.openEditor(page(), owner.getFile(path), "org.eclipse.ui.DefaultTextEditor"));
		}
		ui(() -> page().showView("com.melnevo.ide.findingsView", null, IWorkbenchPage.VIEW_VISIBLE));
		Thread.sleep(1500);
		System.out.println("[findings view] " + situation + ": " + viewMessage());
		HostApplication.screenshot(ui(() -> page().getWorkbenchWindow().getShell()), "view-" + situation.replace(' ', '-'));
	}

	/** The findings view's message and its button, or nothing while the view shows findings. */
	private static String viewMessage() {
		return ui(() -> find(findingsView(), Control.class, Control::isVisible).stream()
				.map(control -> control instanceof Label label ? label.getText()
						: control instanceof Button button && (button.getStyle() & SWT.PUSH) != 0 ? "[" + button.getText() + "]" : "")
				.filter(text -> text.contains("server") || text.contains("Melnevo") || text.contains("findings"))
				.collect(Collectors.joining(" ")));
	}

	/** The rows of the findings view: each finding's message and file (none while the view shows a message). */
	private static List<String> viewRows() {
		return ui(() -> find(findingsView(), Tree.class, Tree::isVisible).stream().flatMap(tree -> Arrays
				.stream(tree.getItems())).map(item -> item.getText(0) + " (" + item.getText(1) + ")").toList());
	}

	/** The findings view's widgets. */
	private static Composite findingsView() {
		return (Composite) page().getWorkbenchWindow().getService(EPartService.class)
				.findPart("com.melnevo.ide.findingsView").getWidget();
	}

	/** Shows the findings view on top of its stack, without activating it (the active part keeps the selection). */
	private static void bringFindingsViewToTop() {
		ui(() -> page().bringToTop(page().findView("com.melnevo.ide.findingsView")));
	}

	/** Appends the text to the active editor's document and saves it. */
	private static void appendToActiveEditorAndSave(String text) {
		ui(() -> {
			ITextEditor editor = (ITextEditor) page().getActiveEditor();
			IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
			document.set(document.get() + text);
			editor.doSave(null);
		});
	}

	/** The icon of the server-status button in the main toolbar. */
	private static List<String> toolbarIcon() {
		return ui(() -> page().getWorkbenchWindow().getService(EModelService.class)
				.findElements(page().getWorkbenchWindow().getService(MWindow.class), null, MHandledToolItem.class, null)
				.stream().filter(item -> "com.melnevo.ide.openServerPreferences".equals(item.getCommand().getElementId()))
				.map(MHandledToolItem::getIconURI).toList());
	}

	/**
	 * The server-status toolbar command opens the server preference page. With nothing selected, a server is added
	 * (the untouched Add dialog refuses OK) and OK refreshes the findings view. Then, with no editor open and
	 * src/Main.java selected in the Project Explorer, another server is added (first with the URL left empty, which
	 * the dialog refuses) and edited, and the first one removed; OK keeps them in secure storage, and the view shows
	 * the selected file's findings.
	 */
	private void serverPreferencePage() throws Exception {
		String serverUrl = System.getProperty(HostApplication.SERVER_URL_PROPERTY);
		Command command = ui(() -> PlatformUI.getWorkbench().getService(ICommandService.class)
				.getCommand("com.melnevo.ide.openServerPreferences"));
		System.out.println("[toolbar] command '" + ui(command::getName) + "' handled: " + ui(command::isHandled));
		Shell preferences = openServerPreferences();
		clickAsync(preferences, "Add...");
		Shell untouched = waitForShell("Add new Melnevo Server");
		System.out.println("[server dialog] untouched -> message '" + message(untouched) + "', OK enabled: "
				+ ui(() -> button(untouched, "OK").isEnabled()) + ", Validate enabled: "
				+ ui(() -> button(untouched, "Validate").isEnabled()));
		setTexts(untouched, "http://127.0.0.1:1/", "carol", "key");
		click(untouched, "OK");
		click(preferences, "Apply and Close");
		waitForClosed(preferences);
		bringFindingsViewToTop();
		Thread.sleep(1500);
		System.out.println("[findings view] server added, nothing selected: " + viewMessage());

		ISetSelectionTarget explorer = ui(
				() -> (ISetSelectionTarget) page().showView("org.eclipse.ui.navigator.ProjectExplorer"));
		ui(() -> explorer.selectReveal(new StructuredSelection(project.getFile("src/Main.java"))));
		Thread.sleep(1500);
		closeAll();
		preferences = openServerPreferences();
		clickAsync(preferences, "Add...");
		Shell add = waitForShell("Add new Melnevo Server");
		setTexts(add, "", "bob", "s3cret");
		System.out.println("[server dialog] empty URL -> message '" + message(add) + "', OK enabled: "
				+ ui(() -> button(add, "OK").isEnabled()));
		setTexts(add, serverUrl, "bob", "s3cret");
		HostApplication.screenshot(add, "server-dialog");
		click(add, "OK");

		selectRow(preferences, serverUrl);
		clickAsync(preferences, "Edit...");
		Shell edit = waitForShell("Edit Melnevo Server");
		setTexts(edit, serverUrl, "alice", "s3cret");
		click(edit, "Validate");
		// Polls up to 100 times at 100 ms, so it waits about 10 s for the validation message
		// before printing whatever it shows.
		for (int i = 0; i < 100 && !message(edit).contains("to server"); i++) {
			Thread.sleep(100);
		}
		System.out.println("[server dialog] Validate -> message '" + message(edit) + "'");
		click(edit, "OK");
		System.out.println("[server page] rows: " + rows(preferences));
		HostApplication.screenshot(preferences, "server-page");
		selectRow(preferences, "http://127.0.0.1:1/");
		clickAsync(preferences, "Remove");
		click(waitForShell("Delete Melnevo Server"), "OK");
		System.out.println("[server page] rows after remove: " + rows(preferences));
		click(preferences, "Apply and Close");
		waitForClosed(preferences);
		bringFindingsViewToTop();
		Thread.sleep(3000);
		System.out.println("[findings view] server added, Main.java selected in the Project Explorer: rows " + viewRows()
				+ ", toolbar icon " + toolbarIcon());
		// The explorer's problem decorations need SVG overlay icons, which the host cannot load: their error
		// dialogs are closed, and so is the explorer once it has served.
		closeAll();
		HostApplication.screenshot(ui(() -> page().getWorkbenchWindow().getShell()), "project-explorer-selection");
		ui(() -> page().hideView((IViewPart) explorer));
		closeAll();

		IMelnevoServerManager servers = EclipseServiceRegistry.getInstance().getService(IMelnevoServerManager.class);
		for (var url : servers.getAllServerUrls()) {
			System.out.println("[secure storage] " + url + " user "
					+ servers.getCredentials(url).orElseThrow().getUsername());
		}
	}

	/** Presses the server-status button: the workbench runs its command, which opens the server preference page. */
	private static Shell openServerPreferences() throws InterruptedException {
		async(() -> PlatformUI.getWorkbench().getService(IHandlerService.class)
				.executeCommand("com.melnevo.ide.openServerPreferences", null));
		return waitForShell("Preferences");
	}

	/** Opening a file fetches its findings as markers (the startup's listeners); saving fetches them again. */
	private void findingsOnOpenAndSave() throws Exception {
		for (String path : List.of("src/Util.java", "src/Main.java")) {
			IFile file = project.getFile(path);
			ui(() -> IDE.openEditor(page(), file, "org.eclipse.ui.DefaultTextEditor"));
			printMarkers(file, waitForMarkers(file, path.endsWith("Main.java") ? 2 : 1));
		}
		IFile main = project.getFile("src/Main.java");
		FindingsMarkerUtils.removeAllMarkers(main);
		appendToActiveEditorAndSave("\n");
		System.out.println("[save] markers removed, file saved");
		printMarkers(main, waitForMarkers(main, 2));
		ui(() -> page().showView("com.melnevo.ide.findingsView", null, IWorkbenchPage.VIEW_VISIBLE));
		Thread.sleep(3000);
		System.out.println("[findings view] rows for " + ui(() -> page().getActiveEditor().getTitle()) + ": " + viewRows());
		System.out.println("[toolbar] icon " + toolbarIcon());
		HostApplication.screenshot(ui(() -> page().getWorkbenchWindow().getShell()), "editor-with-findings");
	}

	/**
	 * The ruler context menu of a finding's line, filled as the workbench fills the dynamic contribution: opens the
	 * finding in the browser and flags it as tolerated.
	 */
	private void rulerMenu() throws Exception {
		closeAll();
		List<String> items = ui(() -> {
			ITextEditor editor = (ITextEditor) page().getActiveEditor();
			page().activate(editor);
			IVerticalRulerInfo ruler = editor.getAdapter(IVerticalRulerInfo.class);
			StyledText text = (StyledText) editor.getAdapter(Control.class);
			Event click = new Event();
			click.button = 3;
			// This aims at the middle of the seventh line (index 6). For a line height of 16
			// pixels it gives 6 * 16 + 8 = 104.
			click.y = 6 * text.getLineHeight() + text.getLineHeight() / 2;
			List<Control> controls = new ArrayList<>(List.of(ruler.getControl()));
			if (ruler.getControl() instanceof Composite composite) {
				controls.addAll(find(composite, Control.class, control -> true));
			}
			for (Control control : controls) {
				// notifyListeners hands the synthetic events straight to the listeners with no OS
				// input. For that reason the ruler and each of its child controls get them.
				control.notifyListeners(SWT.MouseDown, click);
				control.notifyListeners(SWT.MouseUp, click);
			}
			System.out.println("[ruler] clicked line " + (ruler.getLineOfLastMouseButtonActivity() + 1));
			Menu menu = new Menu(editor.getSite().getShell(), SWT.POP_UP);
			rulerMenu = menu;
			// Fills the pop-up by calling the contribution item directly rather than through the
			// workbench's menu manager.
			new FindingsContributionItem().fill(menu, 0);
			List<String> labels = new ArrayList<>();
			collectMenu(menu, "", labels);
			return labels;
		});
		items.forEach(item -> System.out.println("[ruler menu] " + item));
		clickMenuItem(rulerMenu, "Open in Web Browser");
		for (int i = 0; i < 50 && !Files.exists(BROWSER_LOG); i++) {
			Thread.sleep(100);
		}
		System.out.println("[browser] received: " + (Files.exists(BROWSER_LOG) ? Files.readString(BROWSER_LOG).trim() : "nothing"));
		clickMenuItem(rulerMenu, "Flag as Tolerated");
		Shell flag = waitForNewShell();
		System.out.println("[flag] " + describe(flag));
		HostApplication.screenshot(flag, "flag-dialog");
		List<Text> rationale = ui(() -> find(flag, Text.class, text -> (text.getStyle() & SWT.READ_ONLY) == 0));
		if (!rationale.isEmpty()) {
			ui(() -> rationale.get(0).setText("Known, handled in the next release"));
			click(flag, "OK");
			Thread.sleep(3000);
			ui(() -> Arrays.stream(Display.getDefault().getShells()).filter(Shell::isVisible)
					.filter(shell -> shell != page().getWorkbenchWindow().getShell())
					.forEach(shell -> System.out.println("[flag result] " + describe(shell))));
		}
		closeAll();
		IFile main = project.getFile("src/Main.java");
		FindingsMarkerUtils.removeAllMarkers(main);
		appendToActiveEditorAndSave("\n");
		System.out.println("[flag] findings fetched again after the flag:");
		printMarkers(main, waitForMarkers(main, 1));
	}

	/**
	 * The findings view's context menu on its selected finding (Util.java's), filled by the workbench as on a right
	 * click: flags the finding as tolerated.
	 */
	private void viewMenu() throws Exception {
		ui(() -> IDE.openEditor(page(), project.getFile("src/Util.java"), "org.eclipse.ui.DefaultTextEditor"));
		ui(() -> page().showView("com.melnevo.ide.findingsView"));
		Thread.sleep(3000);
		Tree tree = ui(() -> find(findingsView(), Tree.class, Tree::isVisible).get(0));
		Menu menu = ui(() -> {
			tree.setSelection(tree.getItem(0));
			Event select = new Event();
			select.item = tree.getItem(0);
			tree.notifyListeners(SWT.Selection, select);
			// A hand-sent SWT.Show event lets the menu's show listeners fill its items, as opening
			// it on screen would.
			tree.getMenu().notifyListeners(SWT.Show, new Event());
			return tree.getMenu();
		});
		List<String> items = new ArrayList<>();
		ui(() -> collectMenu(menu, "", items));
		System.out.println("[view menu] on " + ui(() -> tree.getItem(0).getText()) + ": " + items);
		clickMenuItem(menu, "Flag as Tolerated");
		Shell flag = waitForNewShell();
		System.out.println("[flag] " + describe(flag));
		setTexts(flag, "Kept on purpose");
		click(flag, "OK");
		Thread.sleep(3000);
		System.out.println("[findings view] rows after the flag: "
				+ ui(() -> Arrays.stream(tree.getItems()).map(item -> item.getText(0)).toList()));
	}

	/**
	 * The pre-commit results part opens with its toolbar; its automatic pre-commit check item runs the toggle command
	 * as a click would, and the addon keeps the item in step with the preference.
	 */
	private void automaticPreCommitToggle(boolean wanted) throws Exception {
		MPart part = ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getService(EPartService.class)
				.showPart("com.melnevo.ide.eclipse.partdescriptor.preCommitResults", EPartService.PartState.ACTIVATE));
		MToolItem item = ui(() -> (MToolItem) part.getToolbar().getChildren().get(0));
		System.out.println("[pre-commit part] " + ui(part::getLabel) + " open, automatic pre-commit "
				+ IUiPreferences.getInstance().isAutomaticPreCommitAnalysisEnabled() + ", item checked " + ui(item::isSelected));
		if (IUiPreferences.getInstance().isAutomaticPreCommitAnalysisEnabled() != wanted) {
			ui(() -> {
				IEclipseContext context = part.getContext();
				ECommandService commands = context.get(ECommandService.class);
				// Runs the toggle command's handler through the part's context instead of
				// selecting the tool item itself.
				context.get(EHandlerService.class).executeHandler(commands.createCommand(
						"com.melnevo.ide.eclipse.commands.toggleAutomaticPreCommitAnalysis", Map.of()));
			});
			System.out.println("[pre-commit toggle] clicked: automatic pre-commit "
					+ IUiPreferences.getInstance().isAutomaticPreCommitAnalysisEnabled() + ", item checked "
					+ ui(item::isSelected));
		}
		HostApplication.screenshot(ui(() -> page().getWorkbenchWindow().getShell()), "pre-commit-part-" + wanted);
	}

	/** With automatic pre-commit on, saving a file runs a pre-commit analysis: the stand-in's license ends it. */
	private void preCommitOnSave() throws Exception {
		IFile util = project.getFile("src/Util.java");
		ui(() -> IDE.openEditor(page(), util, "org.eclipse.ui.DefaultTextEditor"));
		appendToActiveEditorAndSave("// changed\n");
		Shell notification = waitForNewShell();
		System.out.println("[pre-commit notification] " + describe(notification));
		System.out.println("[pre-commit notification] text cut at the right edge: " + ui(() -> find(notification,
				Control.class, c -> notification.toControl(c.toDisplay(c.getSize().x, 0)).x > notification.getSize().x)));
		HostApplication.screenshot(notification, "pre-commit-notification");
		closeAll();
	}

	/**
	 * The findings view's toolbar holds its Refresh button; pressing it for the open Main.java fetches its findings
	 * again (the stand-in prints each request it receives).
	 */
	private void refreshButton() throws Exception {
		System.out.println("[view toolbar] " + ui(() -> Arrays.stream(page().findView("com.melnevo.ide.findingsView")
				.getViewSite().getActionBars().getToolBarManager().getItems()).map(IContributionItem::getId)
				.filter(Objects::nonNull).toList()));
		Thread.sleep(2000);
		System.out.println("[refresh] pressed for " + ui(() -> page().getActiveEditor().getTitle()));
		pressRefresh();
		Thread.sleep(3000);
		System.out.println("[refresh] done");
	}

	/** Presses the findings view's Refresh button: the workbench runs the button's command. */
	private static void pressRefresh() {
		ui(() -> PlatformUI.getWorkbench().getService(IHandlerService.class)
				.executeCommand("com.melnevo.ide.refreshFindings", null));
	}

	/**
	 * The ADT stand-in reports the activation of the object whose source is open in the active editor. Its findings
	 * arrive after the pre-commit ended at the license check, and the findings view shows them.
	 */
	private void abapActivation() throws Exception {
		automaticPreCommitToggle(false);
		IFile main = project.getFile("src/Main.java");
		ui(() -> IDE.openEditor(page(), main, "org.eclipse.ui.DefaultTextEditor"));
		FindingsMarkerUtils.removeAllMarkers(main);
		// The reference carries only a project-relative URI; a lambda works here only because the
		// interface has that single abstract method.
		IAdtObjectReference reference = () -> URI.create("src/Main.java");
		ui(() -> new ActivationSuccessListener().onActivationSuccess(List.of(reference), project));
		System.out.println("[adt] activation of " + reference.getUri() + " reported");
		printMarkers(main, waitForMarkers(main, 1));
		bringFindingsViewToTop();
		Thread.sleep(1500);
		System.out.println("[findings view] after the pre-commit's license failure: '" + viewMessage() + "', rows "
				+ viewRows());
	}

	/**
	 * An ABAP project of the ADT stand-in with a class and a program. While Melnevo is off for it, the findings view's
	 * button opens the project's 'Melnevo' property page; a server that is not configured, typed there, loads no
	 * projects, and a refresh of the view reports that the object cannot be mapped, with a link to the page. There the
	 * server, a project of the server and the SAP update timeout are chosen; the objects' findings then show as
	 * markers, and a refresh of the view waits the chosen timeout for the SAP system. For the plain project, the
	 * button reports the missing server before it opens the page.
	 */
	private void adtProjectPropertyPage() throws Exception {
		closeAll();
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProject abap = workspace.getRoot().getProject("abap");
		IProjectDescription description = workspace.newProjectDescription("abap");
		description.setNatureIds(new String[] { "com.sap.adt.abapnature" });
		abap.create(description, null);
		abap.open(null);
		Path location = Path.of(abap.getLocationURI());
		Map<String, String> objects = Map.of("sap/bc/adt/oo/classes/zcl_demo/source/main",
				"CLASS zcl_demo IMPLEMENTATION.\n  METHOD run.\n  ENDMETHOD.\nENDCLASS.\n",
				"sap/bc/adt/programs/programs/zdemo_report/source/main", "MOVE a TO b.\n");
		for (Map.Entry<String, String> object : objects.entrySet()) {
			Files.createDirectories(location.resolve(object.getKey()).getParent());
			Files.writeString(location.resolve(object.getKey()), object.getValue());
		}
		abap.refreshLocal(IResource.DEPTH_INFINITE, null);
		IFile clas = abap.getFile("sap/bc/adt/oo/classes/zcl_demo/source/main");
		IFile prog = abap.getFile("sap/bc/adt/programs/programs/zdemo_report/source/main");

		ui(() -> IDE.openEditor(page(), clas, "org.eclipse.ui.DefaultTextEditor"));
		ui(() -> page().showView("com.melnevo.ide.findingsView", null, IWorkbenchPage.VIEW_VISIBLE));
		Thread.sleep(1500);
		async(() -> button(page().getWorkbenchWindow().getShell(), "Enable Melnevo for this project")
				.notifyListeners(SWT.Selection, new Event()));
		Shell first = waitForShell("Properties for");
		System.out.println("[property page] from the view's button: " + describe(first));
		Thread.sleep(1500);
		ui(() -> {
			Combo server = find(first, Combo.class, combo -> true).get(0);
			server.setText("http://127.0.0.1:9/");
			server.notifyListeners(SWT.Selection, new Event());
		});
		Thread.sleep(1500);
		System.out.println("[property page] unknown server typed: " + combos(first));
		click(first, "Apply and Close");
		waitForClosed(first);

		pressRefresh();
		Shell notification = waitForNewShell();
		System.out.println("[adt notification] " + describe(notification));
		async(() -> find(notification, Link.class, link -> true).get(0).notifyListeners(SWT.Selection, new Event()));
		Shell page = waitForShell("Properties for");
		System.out.println("[property page] from the notification's link: " + describe(page));
		String serverUrl = System.getProperty(HostApplication.SERVER_URL_PROPERTY);
		selectServer(page, serverUrl);
		Thread.sleep(1500);
		ui(() -> {
			List<Combo> combos = find(page, Combo.class, combo -> true);
			System.out.println("[property page] projects of the server: " + Arrays.toString(combos.get(1).getItems()));
			combos.get(1).setText("abap-demo");
			combos.get(2).setText("1");
			combos.get(2).notifyListeners(SWT.Selection, new Event());
		});
		HostApplication.screenshot(page, "property-page");
		click(page, "Apply and Close");
		waitForClosed(page);
		async(() -> EclipseUtils.openMelnevoProjectPreferencePage(abap));
		Shell reopened = waitForShell("Properties for");
		System.out.println("[property page] reopened: enabled "
				+ ui(() -> button(reopened, "Enable Melnevo for this project").getSelection()) + ", " + combos(reopened));
		click(reopened, "Cancel");

		ui(() -> page().closeAllEditors(false));
		for (IFile file : List.of(clas, prog)) {
			ui(() -> IDE.openEditor(page(), file, "org.eclipse.ui.DefaultTextEditor"));
			printMarkers(file, waitForMarkers(file, 1));
		}
		ui(() -> IDE.openEditor(page(), clas, "org.eclipse.ui.DefaultTextEditor"));
		long start = System.currentTimeMillis();
		pressRefresh();
		Shell timeout = waitForNewShell();
		System.out.println("[sap sync] after " + (System.currentTimeMillis() - start) / 1000 + " s: " + describe(timeout));
		closeAll();
		async(() -> EclipseUtils.openMelnevoProjectPreferencePage(abap));
		Shell longer = waitForShell("Properties for");
		ui(() -> {
			Combo timeoutCombo = find(longer, Combo.class, combo -> true).get(2);
			timeoutCombo.setText("6");
			timeoutCombo.notifyListeners(SWT.Selection, new Event());
		});
		click(longer, "Apply and Close");
		waitForClosed(longer);
		long startLonger = System.currentTimeMillis();
		pressRefresh();
		Shell end = waitForNewShell();
		System.out.println("[sap sync] timeout 6 s, after " + (System.currentTimeMillis() - startLonger) / 1000 + " s: "
				+ describe(end));
		closeAll();

		IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("plain");
		ui(() -> IDE.openEditor(page(), plain.getFile("notes.txt"), "org.eclipse.ui.DefaultTextEditor"));
		ui(() -> page().showView("com.melnevo.ide.findingsView", null, IWorkbenchPage.VIEW_VISIBLE));
		Thread.sleep(1500);
		async(() -> button(page().getWorkbenchWindow().getShell(), "Enable Melnevo for this project")
				.notifyListeners(SWT.Selection, new Event()));
		Shell error = waitForShell("No Melnevo server configured");
		System.out.println("[plain project] " + describe(error));
		click(error, "OK");
		Shell plainPage = waitForShell("Properties for");
		System.out.println("[property page] plain project: " + describe(plainPage));
		selectServer(plainPage, serverUrl);
		Thread.sleep(1500);
		ui(() -> {
			find(plainPage, Combo.class, combo -> true).get(1).setText("demo");
			List<Text> texts = find(plainPage, Text.class, text -> true);
			texts.get(texts.size() - 1).setText("release/1.0");
		});
		clickAsync(plainPage, "Add...");
		Shell mapping = waitForShell("Prefix Mapping");
		setTexts(mapping, "docs/", "documentation/");
		click(mapping, "OK");
		clickAsync(plainPage, "Automatically configure Melnevo");
		Shell failed = waitForShell("Problem Occurred");
		System.out.println("[property page] auto mapping: " + describe(failed));
		click(failed, "OK");
		HostApplication.screenshot(plainPage, "property-page-plain");
		click(plainPage, "Apply and Close");
		waitForClosed(plainPage);
		async(() -> EclipseUtils.openMelnevoProjectPreferencePage(plain));
		Shell plainAgain = waitForShell("Properties for");
		Thread.sleep(1500);
		System.out.println("[property page] plain project reopened: " + combos(plainAgain) + ", branch "
				+ ui(() -> find(plainAgain, Text.class, text -> true).getLast().getText()) + ", mappings " + ui(
						() -> Arrays.stream(table(plainAgain).getItems()).map(item -> item.getText(0) + " -> "
								+ item.getText(1)).toList()));
		click(plainAgain, "Cancel");
	}

	/** Chooses the server with the given URL in the property page's server combo box. */
	private static void selectServer(Shell page, String serverUrl) {
		ui(() -> {
			Combo server = find(page, Combo.class, combo -> true).get(0);
			server.select(Arrays.asList(server.getItems()).indexOf(serverUrl));
			server.notifyListeners(SWT.Selection, new Event());
		});
	}

	/** The texts and, after a colon, the items of the shell's combo boxes. */
	private static List<String> combos(Shell shell) {
		return ui(() -> find(shell, Combo.class, combo -> true).stream()
				.map(combo -> combo.getText() + ": " + Arrays.toString(combo.getItems())).toList());
	}

	/**
	 * Polls up to 300 times at 50 ms, about 15 s. It returns the first visible shell other than
	 * the workbench window, so a shell left open by an earlier step would be returned instead.
	 */
	private static Shell waitForNewShell() throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			Shell shell = ui(() -> Arrays.stream(Display.getDefault().getShells())
					.filter(candidate -> candidate.isVisible() && candidate != page().getWorkbenchWindow().getShell())
					.findFirst().orElse(null));
			if (shell != null) {
				return shell;
			}
			Thread.sleep(50);
		}
		throw new IllegalStateException("No dialog or popup opened");
	}

	private static String describe(Shell shell) {
		return ui(() -> "'" + shell.getText() + "': " + find(shell, Control.class, control -> true).stream()
				.map(control -> control instanceof Label label ? label.getText()
						: control instanceof Link link ? link.getText()
								: control instanceof Text text ? text.getText()
										: control instanceof Button button ? "[" + button.getText() + "]" : "")
				.filter(text -> !text.isBlank()).collect(Collectors.joining(" | ")));
	}

	private static void closeAll() {
		ui(() -> Arrays.stream(Display.getDefault().getShells())
				.filter(shell -> shell != page().getWorkbenchWindow().getShell()).forEach(Shell::close));
	}

	private static void clickMenuItem(Menu menu, String label) {
		async(() -> {
			MenuItem item = findMenuItem(menu, label);
			System.out.println("[menu] clicking " + item.getText());
			item.notifyListeners(SWT.Selection, new Event());
		});
	}

	private static MenuItem findMenuItem(Menu menu, String label) {
		for (MenuItem item : menu.getItems()) {
			if (item.getText().contains(label)) {
				return item;
			}
			// The search is depth-first through submenus. It returns null when no item's text
			// contains the label.
			if (item.getMenu() != null && findMenuItem(item.getMenu(), label) != null) {
				return findMenuItem(item.getMenu(), label);
			}
		}
		return null;
	}

	private static void collectMenu(Menu menu, String indent, List<String> labels) {
		for (MenuItem item : menu.getItems()) {
			labels.add(indent + item.getText());
			if (item.getMenu() != null) {
				collectMenu(item.getMenu(), indent + "  ", labels);
			}
		}
	}

	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	private static IMarker[] waitForMarkers(IFile file, int atLeast) throws Exception {
		for (int i = 0; i < 100; i++) {
			IMarker[] markers = FindingsMarkerUtils.getFindingMarkers(file);
			// Polls up to 100 times at 100 ms, about 10 s. On timeout it returns whatever markers
			// exist, possibly fewer than atLeast.
			if (markers.length >= atLeast) {
				// lets a fetch that is still creating markers finish
				Thread.sleep(1000);
				return FindingsMarkerUtils.getFindingMarkers(file);
			}
			Thread.sleep(100);
		}
		return FindingsMarkerUtils.getFindingMarkers(file);
	}

	private static void printMarkers(IFile file, IMarker[] markers) throws Exception {
		System.out.println("[markers] " + file.getProjectRelativePath() + ": " + markers.length);
		for (IMarker marker : markers) {
			System.out.println("    line " + marker.getAttribute(IMarker.LINE_NUMBER) + "-"
					+ marker.getAttribute("endLineNumber") + " severity " + marker.getAttribute(IMarker.SEVERITY)
					+ ": " + marker.getAttribute(IMarker.MESSAGE));
		}
	}

	private static void async(ThrowingRunnable runnable) {
		Display.getDefault().asyncExec(() -> {
			try {
				runnable.run();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * Polls up to 200 times at 50 ms, about 10 s. The title is matched as a prefix, so "Properties
	 * for" finds a property page whatever its full title is.
	 */
	private static Shell waitForShell(String title) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Shell shell = ui(() -> Arrays.stream(Display.getDefault().getShells())
					.filter(candidate -> candidate.isVisible() && candidate.getText().startsWith(title)).findFirst()
					.orElse(null));
			if (shell != null) {
				return shell;
			}
			Thread.sleep(50);
		}
		throw new IllegalStateException("No shell '" + title + "'; open: " + ui(() -> Arrays
				.stream(Display.getDefault().getShells()).map(Shell::getText).collect(Collectors.joining(", "))));
	}

	private static void waitForClosed(Shell shell) throws InterruptedException {
		// Gives up silently after about 10 s, so a shell that never closes raises no error here.
		for (int i = 0; i < 200 && !ui(shell::isDisposed); i++) {
			Thread.sleep(50);
		}
	}

	/**
	 * The search is depth-first with each parent before its children. Callers pick results by
	 * index (combo 0 is the server, 1 the project, 2 the timeout), so the widget order decides
	 * which control is meant.
	 */
	private static <T extends Control> List<T> find(Composite parent, Class<T> type, Predicate<T> filter) {
		List<T> result = new ArrayList<>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child) && filter.test(type.cast(child))) {
				result.add(type.cast(child));
			}
			if (child instanceof Composite composite) {
				result.addAll(find(composite, type, filter));
			}
		}
		return result;
	}

	private static Button button(Shell shell, String label) {
		return find(shell, Button.class, button -> label.equals(button.getText())).get(0);
	}

	private static void click(Shell shell, String label) {
		ui(() -> button(shell, label).notifyListeners(SWT.Selection, new Event()));
	}

	private static void clickAsync(Shell shell, String label) {
		async(() -> button(shell, label).notifyListeners(SWT.Selection, new Event()));
	}

	/** Sets the dialog's text fields in order (URL, username, access key). */
	private static void setTexts(Shell shell, String... values) {
		ui(() -> {
			// Only editable fields count, in widget-tree order. Extra fields stay untouched, while
			// more values than fields throw inside ui, which rethrows the error as
			// IllegalStateException.
			List<Text> texts = find(shell, Text.class, text -> (text.getStyle() & SWT.READ_ONLY) == 0);
			for (int i = 0; i < values.length; i++) {
				texts.get(i).setText(values[i]);
			}
		});
	}

	private static String message(Shell shell) {
		return ui(() -> find(shell, Text.class, text -> (text.getStyle() & SWT.READ_ONLY) != 0).stream()
				.map(Text::getText).collect(Collectors.joining(" | ")) + find(shell, Label.class, label -> true)
						.stream().map(Label::getText).filter(text -> text.startsWith("Missing"))
						.collect(Collectors.joining(" | ")));
	}

	private static Table table(Shell shell) {
		return find(shell, Table.class, table -> true).get(0);
	}

	private static List<String> rows(Shell shell) {
		return ui(() -> Arrays.stream(table(shell).getItems()).map(item -> item.getText(1) + " (" + item.getText(2) + ")")
				.toList());
	}

	private static void selectRow(Shell shell, String url) {
		ui(() -> {
			Table table = table(shell);
			for (int i = 0; i < table.getItemCount(); i++) {
				if (table.getItem(i).getText(1).equals(url)) {
					table.select(i);
				}
			}
			// Table.select sends no Selection event of its own, so one is sent by hand for the
			// page's listeners to react to the chosen row.
			table.notifyListeners(SWT.Selection, new Event());
		});
	}

	/** A runnable that may throw. */
	private interface ThrowingRunnable {
		void run() throws Exception;
	}
}
