/*
 * Shows an action whose icon, text and click behaviour follow the last reported server state. At
 * construction it subscribes to server state broadcasts. Each stateChanged call picks one of six
 * prebuilt strategies and stores it in a mutable field, which update and actionPerformed then
 * read. Until a usable state arrives, and for every state reported while no server URL is
 * configured, the unreachable strategy or the last one chosen stays in place. Each strategy logs a
 * notification, opens the settings page, or does both.
 */
package com.melnevo.ide.intellij.actions;

import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.commons.servers.services.IServerStateChangeListener;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.intellij.notification.util.NotificationUtils;
import com.melnevo.ide.intellij.plugin.IntellijServiceRegistry;
import com.melnevo.ide.intellij.servers.settings.MelnevoSettingsPage;

import icons.MelnevoIcons;

import java.net.URI;
import java.util.Optional;

/**
 * Action that handles statuses of Melnevo servers.
 */
public class StatusAction extends AnAction implements IServerStateChangeListener {

	public static final String ID = "com.melnevo.ide.status";

	private final Project project;
	private final IServiceRegistry serviceRegistry;
	private final IMelnevoServerManager serverManager;
	private final IServerStateBroadcastService serverStateBroadcastService;

	/**
	 * Clicking logs an information message and then opens the settings page.
	 */
	private final StatusHandlingStrategyBase reachableStrategy = new StatusHandlingStrategyBase(
			MelnevoIcons.ServerStates.REACHABLE, "StatusAction.reachableStrategy.description",
			"StatusAction.reachableStrategy.message"
	) {
		@Override
		public void handleStatus() {
			NotificationUtils.displayLogText(NotificationType.INFORMATION, project, getMessage());
			ShowSettingsUtil.getInstance()
					.showSettingsDialog(project, MelnevoSettingsPage.class);
		}
	};
	/**
	 * Shows a warning and opens the settings; this is also the strategy in place before any state
	 * is received.
	 */
	private final StatusHandlingStrategyBase unreachableStrategy = new StatusHandlingStrategyBase(
			MelnevoIcons.ServerStates.UNREACHABLE, "StatusAction.unreachableStrategy.description",
			"StatusAction.unreachableStrategy.message"
	) {
		@Override
		public void handleStatus() {
			NotificationUtils.displayLogText(NotificationType.WARNING, project, getMessage());
			ShowSettingsUtil.getInstance()
					.showSettingsDialog(project, MelnevoSettingsPage.class);
		}
	};
	/**
	 * Reuses the unreachable icon but only opens the settings page, without logging anything.
	 */
	private final StatusHandlingStrategyBase notAuthenticatedStrategy = new StatusHandlingStrategyBase(
			MelnevoIcons.ServerStates.UNREACHABLE,
			"StatusAction.notAuthenticatedStrategy.description", "StatusAction.notAuthenticatedStrategy.message"
	) {
		@Override
		public void handleStatus() {
			ShowSettingsUtil.getInstance()
					.showSettingsDialog(project, MelnevoSettingsPage.class);
		}
	};
	/**
	 * Also uses the unreachable icon; it only logs an error and does not open the settings page.
	 */
	private final StatusHandlingStrategyBase apiVersionMismatchStrategy = new StatusHandlingStrategyBase(
			MelnevoIcons.ServerStates.UNREACHABLE,
			"StatusAction.apiVersionMismatchStrategy.description", "StatusAction.apiVersionMismatchStrategy.message"
	) {
		@Override
		public void handleStatus() {
			NotificationUtils.displayLogText(NotificationType.ERROR, project, getMessage());
		}
	};
	private final StatusHandlingStrategyBase serverNotConfiguredStrategy = new StatusHandlingStrategyBase(
			MelnevoIcons.ServerStates.NOT_CONFIGURED,
			"StatusAction.serverNotConfiguredStrategy.description", "StatusAction.serverNotConfiguredStrategy.message"
	) {
		@Override
		public void handleStatus() {
			ShowSettingsUtil.getInstance()
					.showSettingsDialog(project, MelnevoSettingsPage.class);
		}
	};
	/**
	 * The license-invalid state uses message keys named licenseExpired for its description and
	 * message.
	 */
	private final StatusHandlingStrategyBase licenseInvalidStrategy = new StatusHandlingStrategyBase(
			MelnevoIcons.ServerStates.LICENSE_INVALID,
			"StatusAction.licenseExpiredStrategy.description", "StatusAction.licenseExpiredStrategy.message"
	) {
		@Override
		public void handleStatus() {
			ShowSettingsUtil.getInstance()
					.showSettingsDialog(project, MelnevoSettingsPage.class);
		}
	};
	/**
	 * Replaced only from stateChanged; update and actionPerformed always read whatever value it
	 * holds at that moment.
	 */
	private StatusHandlingStrategyBase strategy = unreachableStrategy;

	public StatusAction(Project project) {
		// The super constructor sets the reachable state's description and icon, but update
		// overwrites them with the current strategy's values.
		super(EMelnevoServerState.REACHABLE.getDescription(),
				EMelnevoServerState.REACHABLE.getDescription(), MelnevoIcons.ServerStates.REACHABLE
		);
		this.project = project;
		serviceRegistry = IntellijServiceRegistry.forProjectScope(project);
		serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
		serverStateBroadcastService = serviceRegistry.getService(IServerStateBroadcastService.class);
		// Registered in the constructor, so state changes are received from construction on. The
		// broadcaster is application-wide, so the listener is removed when the project is disposed.
		serverStateBroadcastService.addListener(this);
		Disposer.register(project, () -> serverStateBroadcastService.removeListener(this));
	}

	@Override
	public void update(AnActionEvent e) {
		Presentation presentation = e.getPresentation();
		// Label and description both come from the same strategy description, so they always
		// match.
		presentation.setIcon(strategy.getIcon());
		String description = strategy.getDescription();
		presentation.setText(description);
		presentation.setDescription(description);
	}

	@Override
	public void actionPerformed(AnActionEvent e) {
		// Only runs the strategy chosen by the last accepted state; this makes no call to any
		// server.
		strategy.handleStatus();
	}

	@Override
	public void stateChanged(URI serverUrl, EMelnevoServerState state) {
		// A state reported after the project has been disposed is ignored, so no strategy is
		// switched for a closed project.
		if (project.isDisposed()) {
			return;
		}

		// The server URL is not used here: the latest state from any server replaces the current
		// strategy.
		Optional<StatusHandlingStrategyBase> determinedStrategyOptional = determineStrategyForState(state);
		determinedStrategyOptional.ifPresent(determinedStrategy -> strategy = determinedStrategy);
	}

	private Optional<StatusHandlingStrategyBase> determineStrategyForState(EMelnevoServerState state) {
		// With no server URLs configured, every state is ignored and the current strategy stays
		// unchanged.
		if (serverManager.getAllServerUrls().isEmpty()) {
			return Optional.empty();
		}

		switch (state) {
			case REACHABLE:
				return Optional.of(reachableStrategy);
			case UNREACHABLE:
				return Optional.of(unreachableStrategy);
			case NOT_AUTHENTICATED:
				return Optional.of(notAuthenticatedStrategy);
			case API_VERSION_MISMATCH:
				return Optional.of(apiVersionMismatchStrategy);
			case NOT_CONFIGURED:
				return Optional.of(serverNotConfiguredStrategy);
			case LICENSE_INVALID:
				return Optional.of(licenseInvalidStrategy);
			// An enum constant without a case here makes stateChanged throw instead of keeping the
			// previous strategy.
			default:
				throw new IllegalArgumentException("Unexpected state for plugin: " + state);
		}
	}

}
