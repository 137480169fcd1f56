package com.melnevo.ide.client;

import com.melnevo.ide.findings.view.FindingsMarkerView;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stores the current status of registered melnevo servers and notifies view components when it changes. */
public class MelnevoServerStatus {

	/**
	 * The maximum number of server failures that can occur in a row before the server
	 * is temporarily disabled.
	 */
	private static final int MAXIMUM_FAILURE_COUNT = 6;

	/** The number of milliseconds for temporarily disabling a melnevo server which failed. */
	private static final long TEMPORARILY_DISABLED_MILLIS = ((1000L) * 60);

	/** The singleton instance. */
	private static MelnevoServerStatus instance;

	/** Stores the status of each registered Melnevo server by server name. */
	private final Map<String, StatusEntry> serverStatusMap = new ConcurrentHashMap<>();

	/** Notified when the server status changed. */
	private final List<IMelnevoServerStatusChangeListener> statusChangeListeners = new CopyOnWriteArrayList<>();

	/** Callback which handles the initial connection to a server. */
	private final InitialConnectionCheckCallback connectionValidationCallback = new InitialConnectionCheckCallback();

	/** Stores the status of a melnevo server together with its failure count. */
	private static class StatusEntry {

		/** The server status. */
		private EMelnevoServerStatus status;

		/** Stores how often the server has failed. */
		private int failureCount;

		/** Stores when the server has been temporarily disabled. Defaults to -1. */
		private long disabledTime;

		/** Constructor. */
		public StatusEntry(EMelnevoServerStatus status) {
			this.status = status;
			failureCount = 0;
			disabledTime = -1;
		}

		/** Set the server status. */
		public void setStatus(EMelnevoServerStatus status) {
			this.status = status;
			if (status == EMelnevoServerStatus.TEMPORARILY_DISABLED) {
				// Entering TEMPORARILY_DISABLED records the start time. Any other status clears it
				// back to -1.
				disabledTime = System.currentTimeMillis();
			} else {
				disabledTime = -1;
			}
			if (status == EMelnevoServerStatus.REACHABLE) {
				failureCount = 0;
			}
		}

		/** Returns the status of the server. */
		public EMelnevoServerStatus getStatus() {
			return status;
		}

		/**
		 * Returns true if the server currently is temporarily disabled.
		 * 
		 * <p>
		 * Once the disable period has passed, the status is reset to unreachable.
		 */
		public boolean isTemporarilyDisabled() {
			// -1 means the server is not temporarily disabled.
			if (disabledTime == -1) {
				return false;
			}

			long duration = System.currentTimeMillis() - disabledTime;
			// TEMPORARILY_DISABLED_MILLIS is 1000 * 60 = 60000 ms, so the block lasts one minute.
			if (duration >= TEMPORARILY_DISABLED_MILLIS) {
				// the server is no longer temporarily disabled since the time has
				// passed. Reset to normal enabled mode
				status = EMelnevoServerStatus.UNREACHABLE;
				disabledTime = -1;
				return false;
			}

			return true;
		}

		/**
		 * Increments the failure count of this entry. Returns true if the failure count has been exceeded and the
		 * server should be temporary disabled.
		 */
		public boolean incrementFailureCount() {
			failureCount++;

			// The count returns to 0 at the limit, so every sixth counted failure (the 6th, the
			// 12th, and so on) triggers a temporary disable. A reachable status also resets the count.
			if (failureCount == MAXIMUM_FAILURE_COUNT) {
				failureCount = 0;
				return true;
			}
			return false;
		}
	}

	/** Callback implementation to handle the initial connection check once when connecting to a server. */
	private class InitialConnectionCheckCallback implements ConnectionValidationJob.ValidationFinishedCallback {

		/** The callback */
		@Override
		public void execute(NamedServerDetails serverDetails, boolean isReachable, String errorMessage) {
			String symbolicName = serverDetails.getSymbolicName();
			if (isReachable) {
				setStatus(symbolicName, EMelnevoServerStatus.REACHABLE);
			} else {
				setStatus(symbolicName, EMelnevoServerStatus.UNREACHABLE);
			}
		}
	}

	/** Returns the singleton instance. */
	public static synchronized MelnevoServerStatus getInstance() {
		if (instance == null) {
			instance = new MelnevoServerStatus();
		}
		return instance;
	}

	/** Constructor. */
	private MelnevoServerStatus() {
		// Nothing here.
	}

	/** Initializes the status for multiple servers. */
	public void initializeStatus(Collection<NamedServerDetails> serverDetails) {
		for (NamedServerDetails server : serverDetails) {
			initializeStatus(server);
		}
	}

	/** Initializes the status of given newly added server. */
	public void initializeStatus(NamedServerDetails serverDetails) {
		String symbolicName = serverDetails.getSymbolicName();
		if (serverDetails.isEnabled()) {
			// UNREACHABLE is set before the asynchronous check so the server has an entry at once.
			// Creating that entry also counts one failure.
			setStatus(symbolicName, EMelnevoServerStatus.UNREACHABLE);

			// Connection check runs asynchronously
			ConnectionValidationJob job = new ConnectionValidationJob(
					"Checking connection to Melnevo Server: " + symbolicName, serverDetails,
					connectionValidationCallback);
			job.schedule();
		} else {
			setStatus(symbolicName, EMelnevoServerStatus.DISABLED);
		}
	}

	/**
	 * Sets the new status for the server specified by name. Alerts all registered notifiers and updates the view.
	 */
	public void setStatus(String symbolicName, EMelnevoServerStatus status) {
		// A null status is rejected before the map is touched.
		Objects.requireNonNull(status);
		StatusEntry oldEntry = serverStatusMap.get(symbolicName);
		if (oldEntry == null) {
			createNewEntry(symbolicName, status);
		} else {
			updateExistingEntry(symbolicName, status, oldEntry);
		}
	}

	/**
	 * Creates a new status entry for the server specified by name and alerts all registered notifiers and updates the
	 * view.
	 * 
	 * @param status
	 *            The status of the server to alert.
	 */
	private void createNewEntry(String symbolicName, EMelnevoServerStatus status) {
		StatusEntry newEntry = new StatusEntry(status);
		serverStatusMap.put(symbolicName, newEntry);
		// A new entry always fires, even if a listener has already seen this status.
		fireStatusChanged();

		if (status == EMelnevoServerStatus.UNREACHABLE) {
			updateFailureCount(symbolicName, newEntry);
		}
	}

	/**
	 * Updates status entry for the server specified by name and alerts all registered notifiers if the status has
	 * changed.
	 * 
	 * @param newStatus
	 *            The status of the server to alert.
	 */
	private void updateExistingEntry(
			String symbolicName,
			EMelnevoServerStatus newStatus,
			StatusEntry entry
	) {
		boolean changed = false;
		if (entry.getStatus() != newStatus) {
			entry.setStatus(newStatus);
			changed = true;
		}

		if (changed) {
			fireStatusChanged();
		}

		// UNREACHABLE is counted even when the status did not change, so repeated reports
		// accumulate toward the limit.
		if (newStatus == EMelnevoServerStatus.UNREACHABLE) {
			updateFailureCount(symbolicName, entry);
		}
	}

	/**
	 * Increments failure count of given entry and temporary disables
	 * it if necessary.
	 */
	private void updateFailureCount(
			String symbolicName,
			StatusEntry entry
	) {
		if (entry.incrementFailureCount()) {
			// The entry stays TEMPORARILY_DISABLED until the minute passes or another status is
			// set.
			entry.setStatus(EMelnevoServerStatus.TEMPORARILY_DISABLED);
			FindingsMarkerView.displayTemporarilyDisabledMessage(symbolicName);
			fireStatusChanged();
		}
	}

	/** Entry for the given server will be deleted. */
	public void removeStatus(String symbolicName) {
		if (serverStatusMap.remove(symbolicName) != null) {
			fireStatusChanged();
		}
	}

	/** Returns the status of the server or an empty optional if the supplied server was not registered. */
	public Optional<EMelnevoServerStatus> getStatus(String symbolicName) {
		StatusEntry entry = serverStatusMap.get(symbolicName);
		if (entry == null) {
			return Optional.empty();
		}

		entry.isTemporarilyDisabled();
		return Optional.of(entry.getStatus());
	}

	/**
	 * Determines the overall status of all registered servers. Returns DISABLED if no servers are registered or all
	 * are disabled.
	 */
	public EMelnevoGlobalServerStatus getGlobalStatus() {
		// Ends the temporary disables whose minute has passed before the statuses are compared.
		serverStatusMap.values().forEach(StatusEntry::isTemporarilyDisabled);
		// An empty map also yields DISABLED.
		if (serverStatusMap.isEmpty() || allHaveStatus(EMelnevoServerStatus.DISABLED)) {
			return EMelnevoGlobalServerStatus.DISABLED;
		}

		// DISABLED servers are ignored here. For example, one REACHABLE and one DISABLED server
		// give REACHABLE, while a TEMPORARILY_DISABLED server can only lead to MIXED.
		if (allEnabledHaveStatus(EMelnevoServerStatus.REACHABLE)) {
			return EMelnevoGlobalServerStatus.REACHABLE;
		}

		if (allEnabledHaveStatus(EMelnevoServerStatus.UNREACHABLE)) {
			return EMelnevoGlobalServerStatus.UNREACHABLE;
		}

		return EMelnevoGlobalServerStatus.MIXED;
	}

	/** Returns whether all registered servers have the supplied status. Returns true if no servers are registered. */
	private boolean allHaveStatus(EMelnevoServerStatus supplied) {
		for (StatusEntry currentEntry : serverStatusMap.values()) {
			if (currentEntry.getStatus() != supplied) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns whether all registered servers that are not disabled have the supplied status. Returns true if no
	 * servers are registered.
	 */
	private boolean allEnabledHaveStatus(EMelnevoServerStatus supplied) {
		for (StatusEntry currentEntry : serverStatusMap.values()) {
			if (currentEntry.getStatus() != EMelnevoServerStatus.DISABLED && currentEntry.getStatus() != supplied) {
				return false;
			}
		}
		return true;
	}

	/** Adds a status change listener to this server status instance. */
	public void addStatusChangeListener(IMelnevoServerStatusChangeListener statusChangeListener) {
		Objects.requireNonNull(statusChangeListener);
		statusChangeListeners.add(statusChangeListener);
	}

	/** Removes a status change listener from this server status instance. */
	public void removeStatusChangeListener(IMelnevoServerStatusChangeListener statusChangeListener) {
		statusChangeListeners.remove(statusChangeListener);
	}

	/** Alerts all registered notifiers that the server status changed. */
	private void fireStatusChanged() {
		// The copy-on-write list lets listeners register or unregister during notification.
		// Listeners run on the caller's thread.
		for (IMelnevoServerStatusChangeListener listener : statusChangeListeners) {
			listener.statusChanged();
		}
	}
}
