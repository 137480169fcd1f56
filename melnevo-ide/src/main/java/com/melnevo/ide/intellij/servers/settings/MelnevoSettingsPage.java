package com.melnevo.ide.intellij.servers.settings;

import com.google.common.annotations.VisibleForTesting;
import com.intellij.ide.DataManager;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.options.BaseConfigurable;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.ui.Splitter;
import com.intellij.openapi.util.Pair;
import com.intellij.ui.CollectionListModel;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBList;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.melnevo.ide.commons.client.tasks.ServerStateUpdateTask;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.MelnevoServerCredentials;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.commons.servers.services.IServerStateChangeListener;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.util.net.UriUtils;
import com.melnevo.ide.intellij.plugin.IntellijServiceRegistry;
import com.melnevo.ide.intellij.util.notification.NotificationUtils;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import icons.MelnevoIcons;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.net.URI;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Provides an overview for all server configurations and allows adding and removing servers.
 *
 * Shows the {@link MelnevoServerSettingEditor} of the selected server and, when applying, the editor of the first
 * invalid server.
 */
public class MelnevoSettingsPage extends BaseConfigurable implements IServerStateChangeListener, Configurable.NoScroll {

	/**
	 * A sentinel outside the valid index range of any list.
	 */
	private static final int PAIR_NOT_FOUND = -1;

	/**
	 * Used as the display name when opening the IDE's password settings from the notification
	 * link.
	 */
	private static final String INTELLIJ_PASSWORDS_SETTINGS_DISPLAY_NAME = "Passwords";
	private JPanel serverEditorPanel;
	private JPanel serverListPanel;
	private JBLabel serversLabel;
	private JPanel component;
	private JPanel emptyPanel;
	private JBList<Pair<MelnevoServerSettingsModel, EMelnevoServerState>> serverList;
	private final CollectionListModel<Pair<MelnevoServerSettingsModel, EMelnevoServerState>> serverListModel =
			new CollectionListModel<>();
	/**
	 * Keys are compared by reference, so two models with equal contents still get separate
	 * editors. Lookups must use the exact model instance held in the list pairs.
	 */
	private final IdentityHashMap<MelnevoServerSettingsModel, MelnevoServerSettingEditor> serverSettingEditors =
			new IdentityHashMap<>();
	private final IServiceRegistry serviceRegistry;
	private final ITaskExecutor taskExecutor;
	private final IMelnevoServerManager serverManager;
	private final IServerStateBroadcastService broadcastService;

	public MelnevoSettingsPage() {
		// Must run first. It creates serversLabel, serverListPanel and emptyPanel, which
		// createUIComponents uses.
		$$$setupUI$$$();
		serviceRegistry = IntellijServiceRegistry.forApplicationScope();
		taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
		serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
		broadcastService = serviceRegistry.getService(IServerStateBroadcastService.class);
		// Needs the services fetched above, because it registers this page with broadcastService.
		// disposeUIResources removes that listener.
		createUIComponents();
	}

	@Override
	public String getDisplayName() {
		return "Melnevo";
	}

	@Nullable
	@Override
	public String getHelpTopic() {
		return null;
	}

	@Override
	public JComponent createComponent() {
		return component;
	}

	/**
	 * Validates the settings for all servers on this page.
	 * If a server is invalid, its editor is displayed and the settings won't be saved.
	 * If all servers are valid, the settings are stored via the server manager and the state of the edited servers is requested.
	 */
	@Override
	public synchronized void apply() {
		// Stops at the first invalid editor in map iteration order, not list order. Nothing is
		// stored in that case, and the modified flag is left as it was.
		for (Map.Entry<MelnevoServerSettingsModel, MelnevoServerSettingEditor> entry :
			 serverSettingEditors.entrySet()) {
			MelnevoServerSettingEditor editor = entry.getValue();
			boolean valid = editor.validate();
			if (!valid) {
				renderServerEditorPanel(editor.getComponent());
				getByFirst(serverListModel, entry.getKey())
						.ifPresent(item -> serverList.setSelectedValue(item, true));
				return;
			}
		}

		// storeChanges tries every store and removal before reporting. A false result means at
		// least one of them did not reach disk.
		boolean serverNotPersisted = !storeChanges();
		if (serverNotPersisted) {
			NotificationGroup notificationGroup =
					NotificationGroupManager.getInstance().getNotificationGroup("com.melnevo.ide.intellij.notificationGroups.ServerNotPersisted");
			Notification notification = NotificationUtils
					.createNotification(notificationGroup, NotificationType.ERROR, MelnevoIcons.Notifications.ERROR,
							notificationGroup.getDisplayId(),
							MessageBundles.getMessage(getClass(), "MelnevoSettingsPage.serverNotPersisted.notificationGroup"),
							MessageBundles.getMessage(getClass(), "MelnevoSettingsPage.serverNotPersisted.title"),
							MessageBundles.getMessage(getClass(), "MelnevoSettingsPage.serverNotPersisted.content"),
							MessageBundles.getMessage(getClass(), "MelnevoSettingsPage.serverNotPersisted.link"),
							// Show a settings dialog to enter or configure a password when clicking on the link
							notificationEvent -> ShowSettingsUtil.getInstance()
									.showSettingsDialog(notificationEvent.getProject(), INTELLIJ_PASSWORDS_SETTINGS_DISPLAY_NAME));
			notification.notify(DataManager.getInstance().getDataContext(component).getData(PlatformDataKeys.PROJECT));

		}

		// Runs even when persisting failed, so every configured server gets a fresh state request.
		for (MelnevoServerSettingsModel setting : serverSettingEditors.keySet()) {
			requestServerStateForServer(setting);
		}

		// The modified flag is updated manually after storing the changes.
		updateModified();
	}

	private boolean storeChanges() {
		return storeChanges(serverManager, serverSettingEditors.keySet());
	}

	/**
	 * Persist the changes made to the servers.
	 *
	 * @return Whether all servers were persisted successfully to disk.
	 */
	@VisibleForTesting
	static boolean storeChanges(IMelnevoServerManager serverManager,
								Collection<MelnevoServerSettingsModel> currentlyConfiguredServer) {
		// There is no early exit, so one failed server does not stop the others from being stored
		// or removed.
		boolean persistedToDisk = true;

		for (MelnevoServerSettingsModel server : currentlyConfiguredServer) {
			MelnevoServerCredentials serverCredentials = server.asMelnevoServerCredentials();
			if (!serverManager.storeCredentials(serverCredentials)) {
				persistedToDisk = false;
			}
		}

		for (URI uri : getAllDeletedServers(serverManager, currentlyConfiguredServer)) {
			if (!serverManager.removeCredentials(uri)) {
				persistedToDisk = false;
			}
		}
		return persistedToDisk;
	}

	/**
	 * Adds all configured {@link MelnevoServerCredentials} stored on disk to the {@link MelnevoSettingsPage}. This
	 * includes:
	 * <li>Creating {@link MelnevoServerSettingsModel}s and a {@link MelnevoServerSettingEditor} for every
	 * configured server.
	 * <li>Adding them to the {@link #serverSettingEditors} and {@link #serverList} to display them in the UI.
	 */
	@Override
	public synchronized void reset() {
		// Rebuilds the page from the server manager and discards unapplied edits, added servers
		// and removals.
		serverListModel.removeAll();
		serverSettingEditors.clear();
		renderServerEditorPanel(emptyPanel);
		serverList.getEmptyText()
				.setText(
						MessageBundles.getMessage(getClass(), "MelnevoSettingsPage.emptyText.retrievingConfigurations"));

		for (URI url : serverManager.getAllServerUrls()) {
			// A URL without credentials gets no model. getAllDeletedServers then still reports it,
			// so the page counts as modified after reset.
			MelnevoServerCredentials serverCredentials = serverManager.getCredentials(url).orElse(null);
			if (serverCredentials == null) {
				continue;
			}

			MelnevoServerSettingsModel serverSetting = new MelnevoServerSettingsModel(serverCredentials);
			MelnevoServerSettingEditor editor =
					new MelnevoServerSettingEditor(serviceRegistry, this, serverSetting);
			serverSettingEditors.put(serverSetting, editor);
			// A null second component means the state is unknown until a ServerStateUpdateTask
			// reports back through stateChanged.
			serverListModel.add(Pair.create(serverSetting, null));
			requestServerStateForServer(serverSetting);
		}
		serverList.setEmptyText(
				MessageBundles.getMessage(getClass(), "MelnevoSettingsPage.emptyText.noServers"));
		updateModified();
	}

	/**
	 * Resets the state of the given {@code setting} in {@link #serverList} and requests its current state in the
	 * background.
	 */
	synchronized void requestServerStateForServer(MelnevoServerSettingsModel setting) {
		// Clears the known state first. The task is only started for a setting that is still in
		// the list, so removed settings trigger nothing.
		boolean settingExists = updateSecondComponent(serverListModel, setting, null);

		if (settingExists) {
			serverList.setPaintBusy(true);
			taskExecutor.execute((TaskBase) new ServerStateUpdateTask(serviceRegistry, setting.asMelnevoServerCredentials()));
		}
	}

	private void updateModified() {
		// The page is modified when any model is dirty or when a URL known to the manager has no
		// model on the page.
		setModified(serverListModel.getItems().stream()
				.map(Pair::getFirst)
				.anyMatch(MelnevoServerSettingsModel::isDirty)
					   || !getAllDeletedServers().isEmpty());
	}

	/**
	 * Resets the state of the given {@code updatedSetting} in {@link #serverList} and updates the modified flag.
	 */
	synchronized void updateServerSetting(MelnevoServerSettingsModel updatedSetting) {
		// An edit makes the old state meaningless, so it is cleared. No new state is requested
		// until requestServerStateForServer is called.
		updateSecondComponent(serverListModel, updatedSetting, null);
		updateModified();
	}

	private void createUIComponents() {
		serverList = new JBList<>();
		serverList.setCellRenderer(new IntellijServerListCellRenderer());
		serverList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		serverList.setModel(serverListModel);
		serverList.getSelectionModel().addListSelectionListener(e -> {
			Pair<MelnevoServerSettingsModel, EMelnevoServerState> serverAndState =
					serverList.getSelectedValue();
			if (serverAndState == null) {
				renderServerEditorPanel(emptyPanel);
				return;
			}
			if (serverAndState.getFirst() != null) {
				// Every model in the list gets its editor at the same time it is added, and both
				// are removed together. That keeps this lookup non-null.
				renderServerEditorPanel(serverSettingEditors.get(serverAndState.getFirst()).getComponent());
			}
		});
		serversLabel.setLabelFor(serverList);

		ToolbarDecorator toolbarDecorator = ToolbarDecorator.createDecorator(serverList).disableUpDownActions();

		toolbarDecorator.setAddAction(button -> addNewServer());

		toolbarDecorator
				.setRemoveAction(button -> removeServer(serverList.getSelectedValue().getFirst()));

		serverListPanel.add(toolbarDecorator.createPanel(), BorderLayout.CENTER);
		broadcastService.addListener(this);
	}

	@Override
	public void disposeUIResources() {
		broadcastService.removeListener(this);
		super.disposeUIResources();
	}

	private void renderServerEditorPanel(JComponent component) {
		serverEditorPanel.removeAll();
		serverEditorPanel.add(component, BorderLayout.CENTER);
		serverEditorPanel.validate();
		serverEditorPanel.repaint();
	}

	private synchronized void addNewServer() {
		MelnevoServerSettingsModel newSetting = new MelnevoServerSettingsModel();
		serverSettingEditors.put(newSetting,
				new MelnevoServerSettingEditor(serviceRegistry, this, newSetting));
		Pair<MelnevoServerSettingsModel, EMelnevoServerState> serverListEntry =
				Pair.create(newSetting, null);
		serverListModel.add(serverListEntry);
		serverListModel.contentsChanged(serverListEntry);
		serverList.setSelectedValue(serverListEntry, true);
	}

	private synchronized void removeServer(MelnevoServerSettingsModel serverSetting) {
		Pair<MelnevoServerSettingsModel, EMelnevoServerState> item =
				getByFirst(serverListModel, serverSetting).orElse(null);

		if (item == null) {
			return;
		}

		serverListModel.remove(item);
		serverSettingEditors.remove(serverSetting);

		if (!serverListModel.isEmpty()) {
			// After a removal the first remaining entry is selected. An empty list shows the
			// no-servers text instead.
			serverList.setSelectedValue(serverListModel.getElementAt(0), true);
		} else {
			serverList.getEmptyText().setText(
					MessageBundles.getMessage(getClass(), "MelnevoSettingsPage.emptyText.noServers"));
		}
		updateModified();
	}

	@Override
	public synchronized void stateChanged(URI serverUri, EMelnevoServerState state) {
		// Compares the stored URL string with serverUri.toString() exactly, with no trailing-slash
		// tolerance. Only the first matching setting is updated.
		Optional<MelnevoServerSettingsModel> serverSetting =
				serverListModel.getItems().stream()
						.map(Pair::getFirst)
						.filter(setting -> Objects.equals(setting.getUrl(), serverUri.toString()))
						.findFirst();

		// A state for a setting that has been removed in the meantime is dropped, and its editor
		// is not notified.
		if (serverSetting.isPresent() && updateSecondComponent(serverListModel, serverSetting.get(), state)) {
			serverList.setPaintBusy(isAnyServerStateUnknown());
			serverSettingEditors.get(serverSetting.get()).displayServerStateNotification(state);
		}
	}

	private boolean isAnyServerStateUnknown() {
		// All entries are checked. A null second component means no state has arrived for that
		// server.
		return serverListModel.getItems().stream().anyMatch(server -> server.getSecond() == null);
	}

	private Set<URI> getAllDeletedServers() {
		return getAllDeletedServers(serverManager, serverSettingEditors.keySet());
	}

	/**
	 * Get all servers that were deleted in {@link #serverSettingEditors} compared to {@link #serverManager}.
	 *
	 * @return servers that were deleted
	 */
	@VisibleForTesting
	static Set<URI> getAllDeletedServers(IMelnevoServerManager serverManager,
										 Collection<MelnevoServerSettingsModel> currentlyConfiguredServer) {
		return serverManager.getAllServerUrls().stream()
				.filter(url -> currentlyConfiguredServer.stream()
						.noneMatch(credentialsUrl -> UriUtils.equalsIgnoringTrailingSlash(credentialsUrl.getUrlAsUri(), url)))
				.collect(Collectors.toSet());
	}

	/**
	 * Sets the value for the second component of a {@link Pair} inside a {@link CollectionListModel}.
	 *
	 * @param model    The model to update
	 * @param first    The first component of the pair
	 * @param newValue The new second component for the pair
	 * @param <S>      The type of the first pair component
	 * @param <T>      The type of the second pair component
	 * @return true, if the pair was updated; false, if the pair could not be found.
	 */
	private static <S, T> boolean updateSecondComponent(CollectionListModel<Pair<S, T>> model, S first,
													   @Nullable T newValue) {
		int index = getIndexByFirst(model, first);

		if (index == PAIR_NOT_FOUND) {
			return false;
		}

		// Pairs are not mutable, so the entry is replaced by a new pair at the same index.
		model.setElementAt(Pair.create(first, newValue), index);
		return true;
	}

	/**
	 * Returns the index of a pair inside a model by comparing the first component to {@code first} using
	 * {@link Object#equals(Object)}.
	 *
	 * @param model The model with the pairs
	 * @param first The first component to search for
	 * @param <S>   the type of the first component
	 * @param <T>   The type of the second component
	 * @return The index of the pair or {@link #PAIR_NOT_FOUND} if it couldn't be found.
	 */
	private static <S, T> int getIndexByFirst(CollectionListModel<Pair<S, T>> model, S first) {
		List<Pair<S, T>> items = model.getItems();
		for (int i = 0; i < items.size(); i++) {
			// Matches with equals, whereas serverSettingEditors matches by identity. A null first
			// component in the list would throw here.
			if (items.get(i).getFirst().equals(first)) {
				return i;
			}
		}
		return PAIR_NOT_FOUND;
	}

	/**
	 * Returns the pair from the {@link CollectionListModel} with the matching {@code first} component.
	 *
	 * @param model The model with the pairs
	 * @param first The first component to search for
	 * @param <S>   the type of the first component
	 * @param <T>   The type of the second component
	 * @return The pair or {@link Optional#empty()} if it couldn't be found.
	 */
	private static <S, T> Optional<Pair<S, T>> getByFirst(CollectionListModel<Pair<S, T>> model,
														  S first) {
		return model.getItems().stream().filter(entry -> entry.getFirst().equals(first)).findFirst();
	}

	/**
	 * Builds the static part of the UI: the server list panel and the editor panel in a vertical splitter.
	 */
	private void $$$setupUI$$$() {
		JPanel rootPanel = new JPanel();
		component = rootPanel;
		rootPanel.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
		JBLabel label = new JBLabel();
		serversLabel = label;
		label.setText("Melnevo Servers");
		rootPanel.add(label, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
		JPanel listPanel = new JPanel();
		serverListPanel = listPanel;
		listPanel.setLayout(new BorderLayout(0, 0));
		rootPanel.add(listPanel, new GridConstraints(1, 0, 1, 1, 1, 1, 3, 3, null, new Dimension(0, 50), null));
		Splitter splitter = new Splitter();
		splitter.setOrientation(true);
		splitter.setShowDividerControls(false);
		rootPanel.add(splitter, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null));
		JPanel editorPanel = new JPanel();
		serverEditorPanel = editorPanel;
		editorPanel.setLayout(new BorderLayout(0, 0));
		rootPanel.add(editorPanel, new GridConstraints(3, 0, 1, 1, 0, 3, 3, 7, null, null, null));
		JPanel noSelectionPanel = new JPanel();
		emptyPanel = noSelectionPanel;
		noSelectionPanel.setLayout(new BorderLayout(0, 0));
		editorPanel.add(noSelectionPanel, BorderLayout.CENTER);
		// An empty border of 100 pixels at top and bottom and 220 at left and right pads the
		// placeholder label.
		noSelectionPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(100, 220, 100, 220),
				null, 0, 0, null, null));
		JLabel noSelectionLabel = new JBLabel();
		noSelectionLabel.setHorizontalAlignment(0);
		noSelectionLabel.setText("No server selected");
		noSelectionPanel.add(noSelectionLabel, BorderLayout.CENTER);
		// Adding a Swing component to a second container takes it out of the first. The list and
		// editor panels therefore end up only inside the splitter, and grid rows 1 and 3 stay
		// empty.
		splitter.setFirstComponent(listPanel);
		splitter.setSecondComponent(editorPanel);
	}

	public JComponent $$$getRootComponent$$$() {
		return component;
	}

}
