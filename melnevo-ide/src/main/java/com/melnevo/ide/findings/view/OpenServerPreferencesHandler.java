/*
 * Serves as a toolbar command handler that opens the server preference page and sets its icon from
 * the overall server connection status. The constructor subscribes it to the server-state
 * broadcast service and dispose unsubscribes it, so each instance is listening for exactly its
 * lifetime. Each state change calls the static refresh, which asks the command service to refresh
 * the elements of this command; updateElement then computes the global status and picks the icon.
 */
package com.melnevo.ide.findings.view;

import com.melnevo.ide.MelnevoIDEActivator;
import com.melnevo.ide.client.EMelnevoGlobalServerStatus;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.commons.servers.services.IServerStateChangeListener;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;
import com.melnevo.ide.ui.images.EMelnevoImage;

import java.net.URI;
import java.util.Map;

import org.solmerio.ide.commons.ui.logging.LoggingUtils;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IParameter;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.Parameterization;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.menus.UIElement;

public class OpenServerPreferencesHandler extends AbstractHandler implements IElementUpdater, IServerStateChangeListener {

	/** Constructor. */
	public OpenServerPreferencesHandler() {
		EclipseServiceRegistry.getInstance().getService(IServerStateBroadcastService.class).addListener(this);
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Either service may be absent, for instance without a running workbench; the handler then
		// does nothing and returns null.
		ICommandService commandService = PlatformUI.getWorkbench().getService(ICommandService.class);
		IHandlerService handlerService = PlatformUI.getWorkbench().getService(IHandlerService.class);
		if (commandService == null || handlerService == null) {
			return null;
		}
		// Reuses the workbench's own Preferences command and passes the page id as its
		// preferencePageId parameter, so the dialog opens on the server page.
		Command openPreferences = commandService.getCommand("org.eclipse.ui.window.preferences");
		try {
			IParameter param = openPreferences.getParameter("preferencePageId");
			Parameterization[] parameters = {
					new Parameterization(param, "com.melnevo.ide.IndexServerPreferencePage") };
			ParameterizedCommand command = new ParameterizedCommand(openPreferences, parameters);
			handlerService.executeCommand(command, null);
		} catch (NotDefinedException | NotEnabledException | NotHandledException e) {
			// Failures are only logged; execute still returns null and throws no
			// ExecutionException.
			LoggingUtils.error(MelnevoIDEActivator.getDefault(), e);
		}

		return null;
	}

	@Override
	public void updateElement(UIElement element, Map parameters) {
		// The status combines the server manager's known servers with their broadcast states into
		// one of the values switched on below.
		EMelnevoGlobalServerStatus status = EMelnevoGlobalServerStatus.of(
				EclipseServiceRegistry.getInstance().getService(IMelnevoServerManager.class),
				EclipseServiceRegistry.getInstance().getService(IServerStateBroadcastService.class));

		EMelnevoImage image;
		switch (status) {
		case REACHABLE:
			image = EMelnevoImage.REACHABLE;
			break;
		case MIXED:
			image = EMelnevoImage.MIXED;
			break;
		case UNREACHABLE:
			image = EMelnevoImage.UNREACHABLE;
			break;
		case DISABLED:
		// Any status not listed above falls back to the disabled icon.
		default:
			image = EMelnevoImage.DISABLED;
		}
		element.setIcon(image.getImageDescriptor());
	}

	@Override
	public void stateChanged(URI serverUrl, EMelnevoServerState state) {
		// The URL and state are ignored; the icon is recomputed from the global status rather than
		// from this one server.
		updateMelnevoConnectionStatus();
	}

	/** Refresh the button image to reflect the current connection status. */
	public static void updateMelnevoConnectionStatus() {
		ICommandService commandService = PlatformUI.getWorkbench().getService(ICommandService.class);
		if (commandService != null) {
			// Only elements bound to this command id are refreshed, which in turn runs
			// updateElement for them.
			commandService.refreshElements("com.melnevo.ide.openServerPreferences", null);
		}
	}

	@Override
	public void dispose() {
		// Removing the listener stops later state changes from reaching a disposed handler.
		EclipseServiceRegistry.getInstance().getService(IServerStateBroadcastService.class).removeListener(this);
		super.dispose();
	}

}
