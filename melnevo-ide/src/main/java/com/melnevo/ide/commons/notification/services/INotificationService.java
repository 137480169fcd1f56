package com.melnevo.ide.commons.notification.services;

import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.precommit.FindingUpdate;
import com.melnevo.ide.commons.precommit.TargetSlot;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Service for reporting notifications.
 *
 */
public interface INotificationService extends IPluginService {

	/**
	 * Reports the notification with the given cause and severity.
	 */
	void reportNotification(ENotificationCause cause, ENotificationSeverity severity, INotification<?> notification);

	/**
	 * Reports the notifications with the given cause and severity.
	 */
	default void reportNotifications(ENotificationCause cause, ENotificationSeverity severity,
			Collection<? extends INotification<?>> notifications) {
		// Notifications are reported one at a time in iteration order. An empty collection reports
		// nothing, and an exception from one report stops the rest.
		for (INotification<?> notification : notifications) {
			reportNotification(cause, severity, notification);
		}
	}

	/**
	 * Summarizes the findings updates.
	 *
	 * @param updates the updates to summarize.
	 * @obsoleted legacy way of providing results
	 */
	@Deprecated
	static List<String> summarize(Collection<FindingUpdate> updates) {
		// An empty collection gives a single line. Any non-empty one always gives three lines,
		// even where a count is zero.
		if (updates.isEmpty()) {
			return Collections.singletonList("No change to the number of findings.");
		}
		// The choice pattern picks the wording per count, for example 0 gives "No findings
		// added.", 1 gives "1 finding added." and 4 gives "4 findings added.".
		return Arrays.asList(
				MessageFormat
						.format("{0,choice,0#No findings|1#{0} finding|1<{0} findings} added.",
								(int) updates.stream().filter(u -> u.getType() == FindingUpdate.EType.ADDED).count()),
				MessageFormat
						.format("{0,choice,0#No findings|1#{0} finding|1<{0} findings} removed.",
								(int) updates.stream().filter(u -> u.getType() == FindingUpdate.EType.REMOVED).count()),
				MessageFormat.format("{0,choice,0#No findings|1#{0} finding|1<{0} findings} missed in changed code.",
						(int) updates.stream().filter(u -> u.getType() == FindingUpdate.EType.MISSED).count()));
	}

	/**
	 * Summarizes the target slot.
	 *
	 * @obsoleted legacy way of providing results
	 */
	@Deprecated
	static String summarize(TargetSlot slot) {
		// The pattern uses {1} for the project and {0} for the server URL, for example "Pre-Commit
		// Results for p @ url".
		return MessageFormat.format("Pre-Commit Results for {1} @ {0}", slot.getServerUrl(), slot.getProjectId());
	}
}
