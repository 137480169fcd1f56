package com.melnevo.stub.eclipse;

import static com.melnevo.stub.eclipse.HostApplication.ui;

import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.eclipse.IUiPreferences;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;
import com.melnevo.ide.findings.FindingsContributionItem;
import com.melnevo.ide.findings.FindingsMarkerUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.core.commands.Command;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * The plug-in's jobs, run as the workbench and its user would run them (part of the host stand-in): each step
 * drives the plug-in's screens through their widgets and prints what they show.
 */
final class HostJobs {

	private IProject project;

	void run() throws Exception {
		ui(() -> {
			org.eclipse.e4.ui.model.application.MApplication app = PlatformUI.getWorkbench()
					.getService(org.eclipse.e4.ui.model.application.MApplication.class);
			app.getAddons().forEach(a -> System.out.println("[addon] " + a.getElementId() + " " + (a.getObject() != null)));
			System.out.println("[context] " + app.getContext().get(com.melnevo.ide.commons.plugin.IServiceRegistry.class));
		});
		for (String b : List.of("org.eclipse.e4.core.di", "com.melnevo.ide")) {
			org.osgi.framework.Bundle bundle = org.eclipse.core.runtime.Platform.getBundle(b);
			bundle.adapt(org.osgi.framework.wiring.BundleWiring.class).getRequiredWires("osgi.wiring.package").stream()
					.filter(w -> w.getCapability().getAttributes().get("osgi.wiring.package").toString().startsWith("javax"))
					.forEach(w -> System.out.println("[wire] " + b + " " + w.getCapability().getAttributes() + " from " + w.getProvider()));
		}
		createProject();
		serverPreferencePage();
		findingsOnOpenAndSave();
		rulerMenu();
		preCommit();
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
	}

	/**
	 * The server-status toolbar command opens the server preference page; a server is added (first with the URL
	 * left empty, which the dialog refuses), edited and another one removed; OK keeps them in secure storage.
	 */
	private void serverPreferencePage() throws Exception {
		String serverUrl = System.getProperty(HostApplication.SERVER_URL_PROPERTY);
		Command command = ui(() -> PlatformUI.getWorkbench().getService(ICommandService.class)
				.getCommand("com.melnevo.ide.openServerPreferences"));
		System.out.println("[toolbar] command '" + ui(command::getName) + "' handled: " + ui(command::isHandled));
		async(() -> PlatformUI.getWorkbench().getService(IHandlerService.class)
				.executeCommand("com.melnevo.ide.openServerPreferences", null));
		Shell preferences = waitForShell("Preferences");

		clickAsync(preferences, "Add...");
		Shell add = waitForShell("Add new Melnevo Server");
		setTexts(add, "", "bob", "s3cret");
		System.out.println("[server dialog] empty URL -> message '" + message(add) + "', OK enabled: "
				+ ui(() -> button(add, "OK").isEnabled()));
		setTexts(add, serverUrl, "bob", "s3cret");
		HostApplication.screenshot(add, "server-dialog");
		click(add, "OK");

		selectFirstRow(preferences);
		clickAsync(preferences, "Edit...");
		Shell edit = waitForShell("Edit Melnevo Server");
		setTexts(edit, serverUrl, "alice", "s3cret");
		click(edit, "OK");

		clickAsync(preferences, "Add...");
		Shell second = waitForShell("Add new Melnevo Server");
		setTexts(second, "http://127.0.0.1:1/", "carol", "key");
		click(second, "OK");
		System.out.println("[server page] rows: " + rows(preferences));
		HostApplication.screenshot(preferences, "server-page");
		selectRow(preferences, "http://127.0.0.1:1/");
		clickAsync(preferences, "Remove");
		click(waitForShell("Delete Melnevo Server"), "OK");
		System.out.println("[server page] rows after remove: " + rows(preferences));
		click(preferences, "Apply and Close");
		waitForClosed(preferences);

		IMelnevoServerManager servers = EclipseServiceRegistry.getInstance().getService(IMelnevoServerManager.class);
		for (var url : servers.getAllServerUrls()) {
			System.out.println("[secure storage] " + url + " user "
					+ servers.getCredentials(url).orElseThrow().getUsername());
		}
	}

	/** Opening a file fetches its findings as markers (the startup's listeners); saving fetches them again. */
	private void findingsOnOpenAndSave() throws Exception {
		for (String path : List.of("src/Util.java", "src/Main.java")) {
			IFile file = project.getFile(path);
			ui(() -> IDE.openEditor(page(), file, "org.eclipse.ui.DefaultTextEditor"));
			printMarkers(file, waitForMarkers(file, 1));
		}
		IFile main = project.getFile("src/Main.java");
		FindingsMarkerUtils.removeAllMarkers(main);
		ui(() -> {
			ITextEditor editor = (ITextEditor) page().getActiveEditor();
			IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
			document.set(document.get() + "\n");
			editor.doSave(null);
		});
		System.out.println("[save] markers removed, file saved");
		printMarkers(main, waitForMarkers(main, 2));
		HostApplication.screenshot(ui(() -> page().getWorkbenchWindow().getShell()), "editor-with-findings");
	}

	/**
	 * The ruler context menu of a finding's line, filled as the workbench fills the dynamic contribution: opens the
	 * finding in the browser and flags it as tolerated.
	 */
	private void rulerMenu() throws Exception {
		List<String> items = ui(() -> {
			ITextEditor editor = (ITextEditor) page().getActiveEditor();
			IVerticalRulerInfo ruler = editor.getAdapter(IVerticalRulerInfo.class);
			StyledText text = (StyledText) editor.getAdapter(Control.class);
			Event click = new Event();
			click.button = 3;
			click.y = 6 * text.getLineHeight() + text.getLineHeight() / 2;
			List<Control> controls = new ArrayList<>(List.of(ruler.getControl()));
			if (ruler.getControl() instanceof Composite composite) {
				controls.addAll(find(composite, Control.class, control -> true));
			}
			for (Control control : controls) {
				control.notifyListeners(SWT.MouseDown, click);
				control.notifyListeners(SWT.MouseUp, click);
			}
			System.out.println("[ruler] clicked line " + (ruler.getLineOfLastMouseButtonActivity() + 1));
			Menu menu = new Menu(editor.getSite().getShell(), SWT.POP_UP);
			new FindingsContributionItem().fill(menu, 0);
			List<String> labels = new ArrayList<>();
			collectMenu(menu, "", labels);
			return labels;
		});
		items.forEach(item -> System.out.println("[ruler menu] " + item));
	}

	/**
	 * The pre-commit results part opens; the automatic pre-commit toggle is switched on through the preferences the
	 * addon follows, and the next save runs a pre-commit analysis.
	 */
	private void preCommit() throws Exception {
		ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getService(EPartService.class)
				.showPart("com.melnevo.ide.eclipse.partdescriptor.preCommitResults", EPartService.PartState.ACTIVATE));
		Thread.sleep(1000);
		HostApplication.screenshot(ui(() -> page().getWorkbenchWindow().getShell()), "pre-commit-part");
		System.out.println("[pre-commit] automatic before: " + IUiPreferences.getInstance().isAutomaticPreCommitAnalysisEnabled());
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
			if (markers.length >= atLeast) {
				return markers;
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

	private static Shell waitForShell(String title) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Shell shell = ui(() -> Arrays.stream(Display.getDefault().getShells())
					.filter(candidate -> candidate.isVisible() && title.equals(candidate.getText())).findFirst()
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
		for (int i = 0; i < 200 && !ui(shell::isDisposed); i++) {
			Thread.sleep(50);
		}
	}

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

	private static void selectFirstRow(Shell shell) {
		ui(() -> {
			table(shell).select(0);
			table(shell).notifyListeners(SWT.Selection, new Event());
		});
	}

	private static void selectRow(Shell shell, String url) {
		ui(() -> {
			Table table = table(shell);
			for (int i = 0; i < table.getItemCount(); i++) {
				if (table.getItem(i).getText(1).equals(url)) {
					table.select(i);
				}
			}
			table.notifyListeners(SWT.Selection, new Event());
		});
	}

	/** A runnable that may throw. */
	private interface ThrowingRunnable {
		void run() throws Exception;
	}
}
