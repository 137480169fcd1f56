package com.melnevo.ide.commons.notification.services;

import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.IPhysicalResource;
import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.precommit.FindingUpdate;
import com.melnevo.ide.commons.precommit.TargetSlot;
import com.melnevo.ide.commons.servers.EMelnevoServerState;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.logging.ILogger;

/**
 * Service to use to report status changes to the user.
 */
public interface INotificationService extends IPluginService, ILogger {

	/**
	 * Shows a connection error notification.
	 *
	 * @param message
	 *            The message to show.
	 */
	void showConnectionError(String message);

	/**
	 * Shows a configuration error notification.
	 *
	 * @param project
	 *            the project in which the error occurred
	 * @param message
	 *            The message to show.
	 */
	void showConfigurationError(IIDEProject project, String message);

	/**
	 * Shows an error notification with a user-friendly message.
	 *
	 * @param message
	 *            The message to show.
	 */
	void reportUserFriendlyError(String message);

	/**
	 * Shows a warning notification with a user-friendly message.
	 *
	 * @param message
	 *            The message to show.
	 */
	void reportUserFriendlyWarning(String message);

	/**
	 * Shows an information notification with a user-friendly message.
	 *
	 * @param message
	 *            The message to show.
	 */
	void reportUserFriendlyInfo(String message);

	/**
	 * Shows an error notification when a mapping is missing.
	 *
	 * @param resource
	 *            The resource that has no mapping to Melnevo.
	 * @param project
	 *            The project in which the error occurred.
	 */
	default void showMappingMissingError(IPhysicalResource resource, IIDEProject project) {
		// The path is put in the text as returned by getPath, and the message is routed to the
		// project's configuration error.
		showConfigurationError(project, "Mapping for " + resource.getPath()
				+ " could not be found. Please add it by hand.");
	}

	/**
	 * Shows an error notification when a project has no Melnevo server
	 * configured.
	 *
	 * @param ideProject
	 *            The project in which the error occurred.
	 */
	default void showServerNotSetError(IIDEProject ideProject) {
		showConfigurationError(ideProject, "Melnevo server is not set.");
	}

	/**
	 * Shows an error notification when a melnevo server could not be found
	 * anymore.
	 *
	 * @param serverId
	 *            The ID of the Melnevo server.
	 */
	default void showServerIdNotFoundError(String serverId) {
		showConnectionError("Melnevo server " + serverId + " could not be found anymore. It may have been deleted.");
	}

	/**
	 * Shows an error notification when a project has no Melnevo project
	 * configured.
	 *
	 * @param ideProject
	 *            The project in which the error occurred.
	 */
	default void showProjectNotSetError(IIDEProject ideProject) {
		showConfigurationError(ideProject, "Melnevo project is not set");
	}

	/**
	 * Rewrites common connection error message if possible into
	 * {@link EMelnevoServerState#UNREACHABLE}.
	 *
	 * @param message
	 *            The message to rewrite.
	 * @return A simplified connection error message if recognized, else the raw
	 * message.
	 */
	default String rewriteConnectionErrorMessage(String message) {
		// Matching is by case-sensitive substring, and a match replaces the whole message, so its
		// other details are not shown. A null message throws NullPointerException.
		if (message.contains("Connection refused")) {
			return EMelnevoServerState.UNREACHABLE.getDescription();
		}
		return message;
	}

	/**
	 * Notifies the user about the availability of pre-commit results.
	 *
	 * @param slot
	 *            Can contain <code>null</code> values, if {@link TargetSlot} could
	 *            not be identified locally.
	 * @param updates
	 *            The information how an analysis changed.
	 */
	void showPreCommitResultsAvailableInfo(TargetSlot slot, Collection<FindingUpdate> updates);

	/** Summarizes the numbers of added, removed and missed findings. */
	static List<String> summarize(Collection<FindingUpdate> updates) {
		// An empty collection gives one line instead of three "No findings" lines.
		if (updates.isEmpty()) {
			return Collections.singletonList("No change to the number of findings.");
		}
		// Always three lines in the order added, removed, missed; updates of any other type are
		// not counted. The collection is traversed once per line. Examples: 0 gives "No findings
		// added.", 1 gives "1 finding added.", 5 gives "5 findings added." The count is formatted
		// with the default locale, so 1200 may read "1,200".
		return Arrays.asList(
				MessageFormat.format("{0,choice,0#No findings|1#{0} finding|1<{0} findings} added.",
						(int)updates.stream().filter(u -> u.getType() == FindingUpdate.EType.ADDED).count()),
				MessageFormat.format("{0,choice,0#No findings|1#{0} finding|1<{0} findings} removed.",
						(int)updates.stream().filter(u -> u.getType() == FindingUpdate.EType.REMOVED).count()),
				MessageFormat.format("{0,choice,0#No findings|1#{0} finding|1<{0} findings} missed in changed code.",
						(int)updates.stream().filter(u -> u.getType() == FindingUpdate.EType.MISSED).count()));
	}

	/** Returns a title for the pre-commit results of the given slot. */
	static String summarize(TargetSlot slot) {
		// The indices are swapped on purpose: the project (argument 1) comes first, then the
		// server (argument 0). A null ID, which the slot may hold, is rendered as "null".
		return MessageFormat.format("Pre-Commit Results for {1} @ {0}", slot.getServerId(), slot.getProjectId());
	}
}
