/*
 * Part of the IntelliJ Platform stand-in, with no platform class of this name: the host's part of loading a plugin
 * (the platform reads plugin.xml and wires the registrations itself).
 */
package com.intellij.stand_in;

import com.intellij.ide.AppLifecycleListener;
import com.intellij.ide.DataManager;
import com.intellij.lang.annotation.AnnotationBuilder;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.ExternalAnnotator;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.ActionUiKind;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.event.EditorFactoryEvent;
import com.intellij.openapi.editor.event.EditorFactoryListener;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileDocumentManagerListener;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.AsyncFileListener;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.StatusBarWidgetFactory;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.messages.Topic;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Does the host's part for one plugin: reads its {@code META-INF/plugin.xml} (and the config files of its optional
 * dependencies, whose stand-ins are present) from the class path, creates the registered services, actions, groups,
 * notification groups, tool windows, status-bar widget, annotator and listeners, and fires the platform events the
 * user's steps cause (opening, saving and deleting a file).
 */
public final class PluginHost {

	private static final Map<Class<?>, Topic<?>> TOPICS = new ConcurrentHashMap<>();

	private final List<Element> extensions = new ArrayList<>();
	private final List<Element> projectListeners = new ArrayList<>();
	private final List<EditorFactoryListener> editorFactoryListeners = new ArrayList<>();
	private final List<AsyncFileListener> asyncFileListeners = new ArrayList<>();
	private final List<ExternalAnnotator<?, ?>> annotators = new ArrayList<>();
	private final Map<String, StandInEditor> editors = new LinkedHashMap<>();
	private @Nullable ProjectImpl project;
	private @Nullable StatusBarWidget statusBarWidget;
	private @Nullable StatusBarWidgetFactory statusBarWidgetFactory;
	private VirtualFile[] projectViewSelection = new VirtualFile[0];

	private PluginHost() {
	}

	/** The topic the host publishes the listener interface's events on. */
	@SuppressWarnings("unchecked")
	public static <L> @NotNull Topic<L> topic(@NotNull Class<L> listenerClass) {
		return (Topic<L>) TOPICS.computeIfAbsent(listenerClass, c -> Topic.create(c.getName(), c));
	}

	/** Loads the plugin whose {@code META-INF/plugin.xml} is on the class path, as the IDE does on start. */
	public static @NotNull PluginHost startApplication() throws Exception {
		PluginHost host = new PluginHost();
		Element root = host.read("META-INF/plugin.xml");
		for (Element depends : children(root, "depends")) {
			if (!depends.getAttribute("config-file").isEmpty()) {
				host.read("META-INF/" + depends.getAttribute("config-file"));
			}
		}
		ActionManager actionManager = ActionManager.getInstance();
		for (Element extension : host.extensions) {
			switch (extension.getTagName()) {
				case "applicationService" -> ApplicationManager.getApplication().registerService(
						serviceInterface(extension), load(extension.getAttribute("serviceImplementation")));
				case "notificationGroup" -> NotificationGroupManager.getInstance().registerNotificationGroup(
						new NotificationGroup(extension.getAttribute("id"),
								NotificationDisplayType.valueOf(extension.getAttribute("displayType"))));
				case "editorFactoryListener" -> host.editorFactoryListeners.add(create(extension, "implementation"));
				case "vfs.asyncListener" -> host.asyncFileListeners.add(create(extension, "implementation"));
				case "externalAnnotator" -> host.annotators.add(create(extension, "implementationClass"));
				default -> {
					// project extensions are created when the project opens
				}
			}
		}
		return host;
	}

	private Element read(String resource) throws Exception {
		try (InputStream in = Objects.requireNonNull(PluginHost.class.getClassLoader().getResourceAsStream(resource),
				resource)) {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			for (Element group : children(root, "extensions")) {
				extensions.addAll(children(group, null));
			}
			for (Element listeners : children(root, "projectListeners")) {
				projectListeners.addAll(children(listeners, "listener"));
			}
			for (Element listeners : children(root, "applicationListeners")) {
				for (Element listener : children(listeners, "listener")) {
					Object instance = create(listener, "class");
					if (instance instanceof AppLifecycleListener lifecycleListener) {
						lifecycleListener.appFrameCreated(List.of());
					}
				}
			}
			for (Element actions : children(root, "actions")) {
				for (Element element : children(actions, null)) {
					registerAction(element, null);
				}
			}
			return root;
		}
	}

	private static @Nullable AnAction registerAction(Element element, @Nullable DefaultActionGroup parent)
			throws ReflectiveOperationException {
		ActionManager actionManager = ActionManager.getInstance();
		AnAction action;
		switch (element.getTagName()) {
			case "action" -> {
				action = create(element, "class");
				applyPresentation(element, action.getTemplatePresentation());
			}
			case "group" -> {
				DefaultActionGroup group = element.getAttribute("class").isEmpty()
						? new DefaultActionGroup(element.getAttribute("text"), "true".equals(element.getAttribute("popup")))
						: create(element, "class");
				for (Element child : children(element, null)) {
					registerAction(child, group);
				}
				action = group;
			}
			case "reference" -> action = actionManager.getAction(element.getAttribute("ref"));
			case "separator" -> action = Separator.getInstance();
			default -> {
				return null;
			}
		}
		if (action == null) {
			throw new IllegalStateException("Unknown action " + element.getAttribute("ref"));
		}
		if (!element.getAttribute("id").isEmpty()) {
			actionManager.registerAction(element.getAttribute("id"), action);
		}
		if (parent != null) {
			parent.add(action);
		}
		for (Element addTo : children(element, "add-to-group")) {
			String groupId = addTo.getAttribute("group-id");
			if (actionManager.getAction(groupId) == null) {
				// a platform group: the stand-in keeps an empty one
				actionManager.registerAction(groupId, new DefaultActionGroup(groupId, true));
			}
			if (actionManager.getAction(groupId) instanceof DefaultActionGroup group) {
				group.add(action);
			}
		}
		return action;
	}

	/** Opens a project on the folder: creates its services, listeners, tool windows and status-bar widget. */
	public @NotNull ProjectImpl openProject(@NotNull Path folder) throws Exception {
		ProjectImpl opened = new ProjectImpl(folder.getFileName().toString(), folder.toString());
		this.project = opened;
		com.intellij.openapi.project.ProjectLocator.getInstance().projectOpened(opened);
		for (Element extension : extensions) {
			if ("projectService".equals(extension.getTagName())) {
				opened.registerService(serviceInterface(extension), load(extension.getAttribute("serviceImplementation")));
			}
		}
		for (Element listener : projectListeners) {
			Class<?> topicClass = load(listener.getAttribute("topic"));
			Object instance = createFor(load(listener.getAttribute("class")), opened);
			subscribe(opened, topicClass, instance);
		}
		for (Element extension : extensions) {
			switch (extension.getTagName()) {
				case "toolWindow" -> {
					ToolWindow toolWindow = ToolWindowManager.getInstance(opened).registerToolWindow(
							extension.getAttribute("id"), (ToolWindowFactory) create(extension, "factoryClass"));
					// the IDE frame around the tool windows offers the project as data
					toolWindow.getComponent().putClientProperty(DataManager.CLIENT_PROPERTY_DATA_PROVIDER,
							(com.intellij.openapi.actionSystem.DataProvider) dataId -> CommonDataKeys.PROJECT.is(dataId)
									? opened : null);
				}
				case "statusBarWidgetFactory" -> {
					StatusBarWidgetFactory factory = create(extension, "implementation");
					if (!factory.getId().equals(extension.getAttribute("id"))) {
						throw new IllegalStateException("Widget factory id differs from plugin.xml: " + factory.getId());
					}
					statusBarWidgetFactory = factory;
				}
				default -> {
					// application extensions are created on start
				}
			}
		}
		return opened;
	}

	@SuppressWarnings("unchecked")
	private static <L> void subscribe(Project project, Class<L> topicClass, Object handler) {
		project.getMessageBus().connect().subscribe(topic(topicClass), (L) handler);
	}

	/** The opened project. */
	public @NotNull ProjectImpl getProject() {
		return Objects.requireNonNull(project, "no project opened");
	}

	/**
	 * The status-bar widget of the registered factory, created on first call (as the IDE does when it builds the
	 * frame's status bar, after restoring the open editors).
	 */
	public synchronized @NotNull StatusBarWidget getStatusBarWidget() {
		if (statusBarWidget == null) {
			statusBarWidget = Objects.requireNonNull(statusBarWidgetFactory, "no project opened").createWidget(getProject());
		}
		return statusBarWidget;
	}

	/** The registered tool window. */
	public @NotNull ToolWindow getToolWindow(@NotNull String id) {
		return Objects.requireNonNull(ToolWindowManager.getInstance(getProject()).getToolWindow(id), id);
	}

	/** The settings page registered as application configurable, freshly created as the settings dialog does. */
	public @NotNull Configurable createSettingsPage() throws ReflectiveOperationException {
		for (Element extension : extensions) {
			if ("applicationConfigurable".equals(extension.getTagName())) {
				return create(extension, "instance");
			}
		}
		throw new IllegalStateException("No applicationConfigurable in plugin.xml");
	}

	/**
	 * Opens the file in an editor, as the user does: the file editor manager selects it, the editor factory
	 * listeners see the new editor and the {@link FileEditorManagerListener}s get {@code fileOpened}.
	 */
	public @NotNull StandInEditor openFile(@NotNull Path file) {
		VirtualFile virtualFile = Objects.requireNonNull(LocalFileSystem.getInstance().findFileByNioFile(file), file.toString());
		Document document = Objects.requireNonNull(FileDocumentManager.getInstance().getDocument(virtualFile));
		StandInEditor editor = new StandInEditor(getProject(), virtualFile, document);
		FileEditorManager fileEditorManager = FileEditorManager.getInstance(getProject());
		fileEditorManager.openFile(virtualFile);
		fileEditorManager.setSelectedTextEditor(editor);
		editors.put(virtualFile.getPath(), editor);
		com.intellij.openapi.wm.IdeFocusManager.setHostFocusOwner(editor.getContentComponent());
		EditorFactoryEvent event = new EditorFactoryEvent(this, editor);
		editorFactoryListeners.forEach(listener -> listener.editorCreated(event));
		getProject().getMessageBus().syncPublisher(topic(FileEditorManagerListener.class))
				.fileOpened(fileEditorManager, virtualFile);
		return editor;
	}

	/**
	 * Selects the files or folders in the Project view and focuses it, as the user does: the host's "Project" tool
	 * window (the platform's, which the plugin follows) offers the project, the first selected file
	 * ({@code VIRTUAL_FILE}) and all of them ({@code VIRTUAL_FILE_ARRAY}). Returns its component, where actions of
	 * the Project view's popup menu are fired.
	 */
	public @NotNull JComponent selectInProjectView(@NotNull Path... files) {
		ToolWindowManager manager = ToolWindowManager.getInstance(getProject());
		ToolWindow projectView = manager.getToolWindow("Project");
		if (projectView == null) {
			projectView = manager.registerToolWindow("Project", (p, toolWindow) -> {
			});
			projectView.getComponent().putClientProperty(DataManager.CLIENT_PROPERTY_DATA_PROVIDER,
					(com.intellij.openapi.actionSystem.DataProvider) dataId -> {
						if (CommonDataKeys.PROJECT.is(dataId)) {
							return project;
						} else if (CommonDataKeys.VIRTUAL_FILE.is(dataId)) {
							return projectViewSelection.length == 0 ? null : projectViewSelection[0];
						}
						return CommonDataKeys.VIRTUAL_FILE_ARRAY.is(dataId) ? projectViewSelection.clone() : null;
					});
		}
		projectViewSelection = java.util.Arrays.stream(files).map(file -> Objects.requireNonNull(
				LocalFileSystem.getInstance().findFileByNioFile(file), file.toString())).toArray(VirtualFile[]::new);
		com.intellij.openapi.wm.IdeFocusManager.setHostFocusOwner(projectView.getComponent());
		return projectView.getComponent();
	}

	/**
	 * Changes the file's text in its editor and saves it, as the user does: the document becomes unsaved, the
	 * {@link FileDocumentManagerListener}s get {@code beforeAllDocumentsSaving}, then the text is written.
	 */
	public void editAndSave(@NotNull Path file, @NotNull String newText) throws IOException {
		VirtualFile virtualFile = Objects.requireNonNull(LocalFileSystem.getInstance().findFileByNioFile(file));
		FileDocumentManager documentManager = FileDocumentManager.getInstance();
		Document document = Objects.requireNonNull(documentManager.getDocument(virtualFile));
		((DocumentImpl) document).setText(newText);
		documentManager.markUnsaved(document);
		StandInEditor editor = editors.get(virtualFile.getPath());
		if (editor != null) {
			editor.reloadText();
		}
		getProject().getMessageBus().syncPublisher(topic(FileDocumentManagerListener.class)).beforeAllDocumentsSaving();
		Files.writeString(file, newText);
		documentManager.saveAllDocuments();
	}

	/** Deletes the file, passing the deletion through the registered asynchronous VFS listeners. */
	public void deleteFile(@NotNull Path file) throws IOException {
		VirtualFile virtualFile = Objects.requireNonNull(LocalFileSystem.getInstance().findFileByNioFile(file));
		List<AsyncFileListener.ChangeApplier> appliers = new ArrayList<>();
		for (AsyncFileListener listener : asyncFileListeners) {
			AsyncFileListener.ChangeApplier applier = listener.prepareChange(List.of(new VFileDeleteEvent(virtualFile)));
			if (applier != null) {
				appliers.add(applier);
			}
		}
		appliers.forEach(AsyncFileListener.ChangeApplier::beforeVfsChange);
		Files.delete(file);
		appliers.forEach(AsyncFileListener.ChangeApplier::afterVfsChange);
	}

	/**
	 * Runs the registered external annotators on the file, as the daemon does for the Problems tab, and returns the
	 * annotations as "SEVERITY: message [fixes]".
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public @NotNull List<String> annotate(@NotNull Path file) {
		VirtualFile virtualFile = Objects.requireNonNull(LocalFileSystem.getInstance().findFileByNioFile(file));
		PsiFile psiFile = Objects.requireNonNull(PsiManager.getInstance(getProject()).findFile(virtualFile));
		List<String> annotations = new ArrayList<>();
		for (ExternalAnnotator annotator : annotators) {
			StandInEditor editor = editors.get(virtualFile.getPath());
			Object info = editor == null ? annotator.collectInformation(psiFile)
					: annotator.collectInformation(psiFile, editor, false);
			if (info == null) {
				continue;
			}
			Object result = annotator.doAnnotate(info);
			if (result == null) {
				continue;
			}
			annotator.apply(psiFile, result, (AnnotationHolder) (severity, message) -> new RecordingBuilder(
					annotations, severity, message));
		}
		return annotations;
	}

	/** Records one annotation on {@link #create()}. */
	private static final class RecordingBuilder implements AnnotationBuilder {

		private final List<String> annotations;
		private final String text;
		private final List<String> fixes = new ArrayList<>();

		private RecordingBuilder(List<String> annotations, HighlightSeverity severity, String message) {
			this.annotations = annotations;
			this.text = severity + ": " + message;
		}

		@Override
		public @NotNull AnnotationBuilder range(@NotNull TextRange range) {
			return this;
		}

		@Override
		public @NotNull AnnotationBuilder textAttributes(
				com.intellij.openapi.editor.colors.@NotNull TextAttributesKey key) {
			return this;
		}

		@Override
		public @NotNull AnnotationBuilder highlightType(
				com.intellij.codeInspection.@NotNull ProblemHighlightType type) {
			return this;
		}

		@Override
		public @NotNull AnnotationBuilder withFix(com.intellij.codeInsight.intention.@NotNull IntentionAction fix) {
			fixes.add(fix.getText());
			return this;
		}

		@Override
		public void create() {
			annotations.add(text + " " + fixes);
		}
	}

	/**
	 * Fires the registered action as a click would: update, then (if enabled and visible) actionPerformed, with the
	 * data context of the component (or the given context). Returns the event, whose presentation shows the update.
	 */
	public static @NotNull AnActionEvent performAction(@NotNull String actionId, @NotNull DataContext dataContext) {
		AnAction action = Objects.requireNonNull(ActionManager.getInstance().getAction(actionId), actionId);
		AnActionEvent event = AnActionEvent.createEvent(action, dataContext, null, ActionPlaces.UNKNOWN,
				ActionUiKind.NONE, null);
		onUiThread(() -> {
			action.update(event);
			if (event.getPresentation().isEnabled() && event.getPresentation().isVisible()) {
				action.actionPerformed(event);
			}
		});
		return event;
	}

	/** The data context of a component, as the IDE builds it for actions fired there. */
	public static @NotNull DataContext dataContext(@NotNull java.awt.Component component) {
		return DataManager.getInstance().getDataContext(component);
	}

	/** Runs the runnable on the UI thread and waits for it. */
	public static void onUiThread(@NotNull Runnable runnable) {
		ApplicationManager.getApplication().invokeAndWait(runnable);
	}

	/** Lets queued UI-thread work run. */
	public static void flushUi() {
		try {
			SwingUtilities.invokeAndWait(() -> {
			});
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Class<?> serviceInterface(Element extension) throws ClassNotFoundException {
		String name = extension.getAttribute("serviceInterface");
		return load(name.isEmpty() ? extension.getAttribute("serviceImplementation") : name);
	}

	private static Class<?> load(String className) throws ClassNotFoundException {
		return Class.forName(className, true, PluginHost.class.getClassLoader());
	}

	/** Takes an action's text, description and icon (a constant such as {@code icons.Icons.Group.NAME}) from its registration. */
	private static void applyPresentation(Element element, Presentation presentation) throws ReflectiveOperationException {
		if (!element.getAttribute("text").isEmpty()) {
			presentation.setText(element.getAttribute("text"));
		}
		if (!element.getAttribute("description").isEmpty()) {
			presentation.setDescription(element.getAttribute("description"));
		}
		String icon = element.getAttribute("icon");
		if (!icon.isEmpty()) {
			presentation.setIcon((Icon) iconOwner(icon.substring(0, icon.lastIndexOf('.')))
					.getField(icon.substring(icon.lastIndexOf('.') + 1)).get(null));
		}
	}

	/** Loads the class holding an icon constant; nested classes are written with dots, as in plugin.xml. */
	private static Class<?> iconOwner(String name) throws ClassNotFoundException {
		try {
			return load(name);
		} catch (ClassNotFoundException e) {
			int dot = name.lastIndexOf('.');
			if (dot < 0) {
				throw e;
			}
			return iconOwner(name.substring(0, dot) + "$" + name.substring(dot + 1));
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T create(Element element, String classAttribute) throws ReflectiveOperationException {
		return (T) createFor(load(element.getAttribute(classAttribute)), null);
	}

	private static Object createFor(Class<?> type, @Nullable Project project) throws ReflectiveOperationException {
		if (project != null) {
			for (Constructor<?> constructor : type.getDeclaredConstructors()) {
				if (constructor.getParameterCount() == 1 && constructor.getParameterTypes()[0].isAssignableFrom(Project.class)) {
					constructor.setAccessible(true);
					return constructor.newInstance(project);
				}
			}
		}
		Constructor<?> constructor = type.getDeclaredConstructor();
		constructor.setAccessible(true);
		return constructor.newInstance();
	}

	private static List<Element> children(Element parent, @Nullable String tagName) {
		List<Element> result = new ArrayList<>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element element && (tagName == null || tagName.equals(element.getTagName()))) {
				result.add(element);
			}
		}
		return result;
	}
}
