/*
 * Decides which EMelnevoServerState a Melnevo server is in. getServerState returns early for a
 * project where the plugin is disabled and, unless forced, for a cached REACHABLE state held by
 * the broadcast service. Otherwise validateNewServerConfiguration first probes connectivity, then
 * compares API versions with the plugin's fixed range, showing a notification on a mismatch or a
 * failed call. Any ServiceCallException along the way is turned into a state from its HTTP status
 * code by deduceServerStateFromException.
 */
package com.melnevo.ide.commons.client.services;

import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.client.IdeServiceClient;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.service.shared.client.EServiceApiVersion;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.ServiceApiInfo;

/**
 * Utils class for the Melnevo connector service.
 */
public class MelnevoConnectorUtils {

	private static final Logger LOGGER = LogManager.getLogger(MelnevoConnectorUtils.class);
	/**
	 * Holds the plugin's API version and its minimum supported server version, which
	 * pluginMatchesServerApiVersion compares with the values the server reports.
	 */
	private static final ServiceApiInfo PLUGIN_API_VERSION = new ServiceApiInfo(EServiceApiVersion.VERSION_8.getVersionNumber(), EServiceApiVersion.VERSION_1.getVersionNumber(), "");

	/** Returns the current state of the given Melnevo server. */
	public static EMelnevoServerState getServerState(IServiceRegistry serviceRegistry, NamedServerDetails server,
													   boolean pluginEnabledForProject, boolean force) {
		if (!pluginEnabledForProject) {
			return EMelnevoServerState.DISABLED_FOR_PROJECT;
		}

		// Without force, a cached REACHABLE state is returned and no network call is made. Any
		// other cached state, or none at all, falls through to a fresh validation, so a server
		// that has come back is detected.
		if (!force) {
			IServerStateBroadcastService serverStateBroadcastService = serviceRegistry.getService(IServerStateBroadcastService.class);
			EMelnevoServerState serverState = serverStateBroadcastService.getServerState(server);

			if (serverState != null && serverState == EMelnevoServerState.REACHABLE) {
				return serverState;
			}
		}

		INotificationService notificationService = serviceRegistry.getService(INotificationService.class);
		return validateNewServerConfiguration(server, notificationService);
	}

	/**
	 * Checks the validity of the server configuration and returns the current server state.
	 */
	public static EMelnevoServerState validateNewServerConfiguration(NamedServerDetails server,
																	   INotificationService notificationService) {
		EMelnevoServerState serverState;
		// Connectivity is checked first, so an unreachable or unauthenticated server returns here
		// without a version check or a notification.
		serverState = getStateIfPreviouslyUnreachable(server);
		if (serverState != EMelnevoServerState.REACHABLE) {
			return serverState;
		}

		try {
			boolean compatiblePluginApiVersion = pluginMatchesServerApiVersion(server, notificationService);
			if (!compatiblePluginApiVersion) {
				return EMelnevoServerState.API_VERSION_MISMATCH;
			}
			return EMelnevoServerState.REACHABLE;
		} catch (ServiceCallException ex) {
			// Only failures during the version check reach this point; they are logged and shown
			// to the user before being mapped to a state.
			LOGGER.catching(ex);
			notificationService.showConnectionError(ex.getLocalizedMessage());

			return deduceServerStateFromException(ex);
		}
	}

	/**
	 * Maps a failed call's status code to a state: 401 or 403 give NOT_AUTHENTICATED, 500 gives
	 * NOT_CONFIGURED, and any other accepted code, such as 404 or 0, gives UNREACHABLE. A code
	 * from 1 to 399 fails the precondition with IllegalArgumentException.
	 */
	public static EMelnevoServerState deduceServerStateFromException(ServiceCallException ex) {
		int statusCode = ex.getStatusCode();
		Preconditions.checkArgument(statusCode >= 400 || statusCode == 0, "Non-error code:  %d", statusCode);

		switch (statusCode) {
			case 401:
			case 403:
				return EMelnevoServerState.NOT_AUTHENTICATED;
			case 500:
				return EMelnevoServerState.NOT_CONFIGURED;
			default:
				return EMelnevoServerState.UNREACHABLE;
		}
	}

	/** Check that the plugin and the server are compatible */
	private static boolean pluginMatchesServerApiVersion(NamedServerDetails serviceApiInfo, INotificationService notificationService) throws ServiceCallException {
		// Queries the server's API info through a fresh client; a failure propagates as
		// ServiceCallException to validateNewServerConfiguration.
		ServiceApiInfo melnevoApiInfo = new IdeServiceClient().getLegacyServiceAPIInfo(serviceApiInfo);
		String pluginVersionInfo = "Plugin API version (" + PLUGIN_API_VERSION.getApiVersion() + ")";
		String melnevoVersionInfo = "Melnevo server [" + serviceApiInfo.getSymbolicName() + "] version (" + melnevoApiInfo.getMinSupportedApiVersion() + ")";

		// The check runs both ways. A server whose minimum supported version is above the plugin's
		// version asks the user to update the plugin. A server whose own version is below the
		// plugin's minimum asks the user to have the server updated.
		if (melnevoApiInfo.getMinSupportedApiVersion() > PLUGIN_API_VERSION.getApiVersion()) {
			notificationService.showConnectionError(pluginVersionInfo +
					"\nis too old for " +
					melnevoVersionInfo +
					". Please, update your plugin.");
			return false;
		} else if (melnevoApiInfo.getApiVersion() < PLUGIN_API_VERSION.getMinSupportedApiVersion()) {
			notificationService.showConnectionError(melnevoVersionInfo + " is too old for " +
					pluginVersionInfo +
					".\nPlease ask your Administrator " +
					melnevoApiInfo.getAdminContextUrl() +
					" to update your Melnevo server.");
			return false;
		}
		return true;
	}

	/**
	 * Checks whether the server can be connected to and returns the resulting server state.
	 */
	private static EMelnevoServerState getStateIfPreviouslyUnreachable(NamedServerDetails server) {
		try {
			// A false result gives UNREACHABLE directly, while a thrown exception is mapped by its
			// status code and can therefore give NOT_AUTHENTICATED or NOT_CONFIGURED instead.
			boolean canConnect = IdeServiceClient.canConnect(server);

			if (!canConnect) {
				return EMelnevoServerState.UNREACHABLE;
			}
		} catch (ServiceCallException ex) {
			return deduceServerStateFromException(ex);
		}

		return EMelnevoServerState.REACHABLE;
	}

	/**
	 * Gives a state from connectivity alone; unlike validateNewServerConfiguration, it skips the
	 * API version check and shows no notification.
	 */
	public static EMelnevoServerState getServerState(NamedServerDetails serviceApiInfo) {
		return getStateIfPreviouslyUnreachable(serviceApiInfo);
	}
}
