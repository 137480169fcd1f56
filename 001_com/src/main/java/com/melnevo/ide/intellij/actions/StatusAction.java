/*
 * Shows the Melnevo server state for one project as a toolbar icon and text, and reacts to clicks.
 * The current state lives in the status field: stateChanged, registered with the broadcast service
 * in the constructor, stores states reported for the project's mapped server, and update renders
 * that field on each refresh. A click re-checks the configuration: with no project settings or an
 * unknown server it sets NOT_CONFIGURED and opens the matching settings page; otherwise it queues
 * a ServerStateUpdateTask, whose result reaches this action only through stateChanged.
 */
package com.melnevo.ide.intellij.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.melnevo.ide.commons.client.tasks.ServerStateUpdateTask;
import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.mappings.services.IIDEProjectSettingsService;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.commons.servers.services.IServerStateChangeListener;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.intellij.mappings.settings.MappingSettingsPage;
import com.melnevo.ide.intellij.model.IntellijIDEProject;
import com.melnevo.ide.intellij.servers.ServerStateIconLookup;
import com.melnevo.ide.intellij.servers.settings.MelnevoSettingsPage;

import icons.MelnevoIcons;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Action that indicates the server status for the plugin. */
public class StatusAction extends AnAction
		implements AnAction.TransparentUpdate, IServerStateChangeListener {

	/** The unique id of this action. */
	public static final String ID = "com.melnevo.ide.status";

	private final Project project;
	/**
	 * Starts as UNREACHABLE, so the display shows that state until a broadcast for this project's
	 * server arrives or a click finds the configuration incomplete.
	 */
	private EMelnevoServerState status = EMelnevoServerState.UNREACHABLE;
	private final IServiceRegistry serviceRegistry;
	private final IMelnevoServerManager serverManager;
	private final IIDEProjectSettingsService settingsService;
	private final INotificationService notificationService;
	private final IIDEProjectSettingsService projectSettingsService;
	private final ITaskExecutor taskExecutor;
	private final IServerStateBroadcastService serverStateBroadcastService;

	/** Constructor. */
	public StatusAction(Project project) {
		// The REACHABLE text and icon given here only last until the first update, which replaces
		// them with those for the current status.
		super(EMelnevoServerState.REACHABLE.getDescription(), EMelnevoServerState.REACHABLE.getDescription(),
				MelnevoIcons.REACHABLE);

		this.project = project;
		this.serviceRegistry = (IServiceRegistry) ApplicationManager.getApplication()
				.getComponent(IServiceRegistry.class);
		this.serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
		this.settingsService = serviceRegistry.getService(IIDEProjectSettingsService.class);
		this.notificationService = serviceRegistry.getService(INotificationService.class);
		this.projectSettingsService = serviceRegistry.getService(IIDEProjectSettingsService.class);
		this.taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
		this.serverStateBroadcastService = serviceRegistry.getService(IServerStateBroadcastService.class);
		// The action registers itself as a listener here, so it receives state changes from then
		// on, until the project is disposed.
		this.serverStateBroadcastService.addChangeListener(this);
		Disposer.register(project, () -> this.serverStateBroadcastService.removeChangeListener(this));
	}

	@Override
	public void update(AnActionEvent e) {
		Presentation presentation = e.getPresentation();

		presentation.setIcon(ServerStateIconLookup.lookupIcon(status));

		// The longer guidance text from getActionForState, not the short state description, is
		// used as both label and tooltip.
		String description = getActionForState(status);

		presentation.setText(description);
		presentation.setDescription(description);
	}

	@Override
	public void actionPerformed(AnActionEvent e) {

		IDEProjectSettings projectSettings = projectSettingsService
				.getSettings(new IntellijIDEProject(project));
		if (projectSettings == null) {
			status = EMelnevoServerState.NOT_CONFIGURED;

			respondToServerState();
			return;
		}

		// A null result means the project mapping names a server that the server manager does not
		// know.
		NamedServerDetails server = serverManager.getServer(projectSettings.getMelnevoServer());
		if (server == null) {
			status = EMelnevoServerState.NOT_CONFIGURED;
			respondToServerState();
			return;
		}

		// Status is left unchanged on this path; it only changes once a matching broadcast reaches
		// stateChanged.
		taskExecutor.execute(new ServerStateUpdateTask(serviceRegistry, server));
	}

	/** Responds to the current server state, e.g. by opening the matching settings page. */
	private void respondToServerState() {

		// The short state description is only used by the cases that send a notification.
		String description = status.getDescription();

		switch (status) {
		case DISABLED_FOR_PROJECT:
			ShowSettingsUtil.getInstance().showSettingsDialog(project, MappingSettingsPage.class);
			break;
		case NOT_CONFIGURED:
			respondToNotConfiguredState();
			break;
		case NOT_AUTHENTICATED:
			ShowSettingsUtil.getInstance().showSettingsDialog(project, MelnevoSettingsPage.class);
			break;
		case UNREACHABLE:
			notificationService.reportUserFriendlyWarning(description);
			break;
		case REACHABLE:
			notificationService.reportUserFriendlyInfo(description);
			// A reachable server both produces an info notification and opens the server settings.
			ShowSettingsUtil.getInstance().showSettingsDialog(project,
					MelnevoSettingsPage.class);
			break;
		case API_VERSION_MISMATCH:
			notificationService.reportUserFriendlyError(description);
			break;
		default:
			// Don't do anything;
		}

	}

	private void respondToNotConfiguredState() {

		// With no servers defined, the server settings page lets the user add one; otherwise the
		// mapping page lets them assign an existing server to this project.
		if (!serverManager.hasServers()) {
			ShowSettingsUtil.getInstance().showSettingsDialog(project,
					MelnevoSettingsPage.class);
		} else {
			ShowSettingsUtil.getInstance().showSettingsDialog(project, MappingSettingsPage.class);
		}
	}

	/** Returns the explanation to display to the user for the given server state. */
	private String getActionForState(EMelnevoServerState state) {
		switch (state) {
		case DISABLED_FOR_PROJECT:
			return "Plugin disabled for project [" + project.getName()
					+ "]. Enable it from Melnevo menu > Configure Melnevo ... > Melnevo > " +
					"Project Mappings";
		case NOT_CONFIGURED:
			return "Provide values for melnevo server and project in settings view.";
		case NOT_AUTHENTICATED:
			return "Check server configuration. One or more values are incorrect.";
		case UNREACHABLE:
			return "Melnevo unreachable. Connection to server down.";
		case REACHABLE:
			return "Server is reachable";
		case API_VERSION_MISMATCH:
			return "Plugin and/or Melnevo server versions are incompatible. See Event Log for specific details.";
		default:
			CCSMAssert.fail("Unexpected state for plugin: " + state);
		}
		return null;
	}

	@Override
	public void stateChanged(NamedServerDetails serverDetails, EMelnevoServerState state) {
		// Broadcasts that arrive after the project is closed are dropped.
		if (project.isDisposed()) {
			return;
		}

		IntellijIDEProject intellijIDEProject = new IntellijIDEProject(project);
		IDEProjectSettings projectSettings = settingsService.getSettings(intellijIDEProject);
		// Projects without settings or without a mapped server ignore every broadcast, so their
		// status keeps its last value.
		if (projectSettings == null || projectSettings.getMelnevoServer() == null) {
			return;
		}

		// Only the mapped server counts: for a project mapped to "prod", a broadcast for "staging"
		// leaves status unchanged.
		if (!serverDetails.getSymbolicName().equals(projectSettings.getMelnevoServer())) {
			return;
		}

		// Only the field is stored; the icon and text change on the next update call.
		status = state;
	}
}
