package com.melnevo.ide.client;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The Melnevo settings of one project, as set on its 'Melnevo' property page: whether Melnevo is enabled, the server
 * (its URL) and project, the override branch, the SAP system update timeout and the prefix mappings. Changes are kept
 * in memory until {@link #persist()} writes them to the project's preferences; {@link #restore()} drops them.
 */
public final class PrefixMappingRegistry {

	private static final Logger LOGGER = LogManager.getLogger(PrefixMappingRegistry.class);

	/** Default of the SAP system update timeout in seconds. */
	private static final int DEFAULT_SAP_SYNC_TIMEOUT = 30;

	private static final String ENABLED = "melnevoEnabled";
	private static final String SERVER = "melnevoServer";
	private static final String PROJECT = "melnevoProject";
	private static final String OVERRIDE_BRANCH = "overrideBranch";
	private static final String SAP_SYNC_TIMEOUT = "melnevoSapSyncTimeout";
	private static final String PREFIX_MAPPINGS = "prefixMappings";

	private static final Map<IProject, PrefixMappingRegistry> INSTANCES = new HashMap<>();

	private final IEclipsePreferences preferences;

	private boolean melnevoEnabled;
	private @Nullable String melnevoServer;
	private @Nullable String melnevoProject;
	private @Nullable String overrideBranch;
	private int melnevoSapSyncTimeout;

	/** Local prefix to Melnevo prefix, in the order they were added. */
	private final Map<String, String> prefixMappings = new LinkedHashMap<>();

	private PrefixMappingRegistry(IProject project) {
		preferences = new ProjectScope(project).getNode("com.melnevo.ide");
		restore();
	}

	/** Returns the registry of the given project. */
	public static synchronized PrefixMappingRegistry getInstance(IProject project) {
		return INSTANCES.computeIfAbsent(Objects.requireNonNull(project), PrefixMappingRegistry::new);
	}

	/** Drops the changes not yet persisted by reading the stored settings. */
	public void restore() {
		melnevoEnabled = preferences.getBoolean(ENABLED, false);
		melnevoServer = preferences.get(SERVER, null);
		melnevoProject = preferences.get(PROJECT, null);
		overrideBranch = preferences.get(OVERRIDE_BRANCH, null);
		melnevoSapSyncTimeout = preferences.getInt(SAP_SYNC_TIMEOUT, DEFAULT_SAP_SYNC_TIMEOUT);
		prefixMappings.clear();
		for (String line : preferences.get(PREFIX_MAPPINGS, "").split("\n")) {
			if (line.contains("\t")) {
				prefixMappings.put(line.substring(0, line.indexOf('\t')), line.substring(line.indexOf('\t') + 1));
			}
		}
	}

	/** Writes the settings to the project's preferences. */
	public void persist() {
		preferences.putBoolean(ENABLED, melnevoEnabled);
		putOrRemove(SERVER, melnevoServer);
		putOrRemove(PROJECT, melnevoProject);
		putOrRemove(OVERRIDE_BRANCH, overrideBranch);
		preferences.putInt(SAP_SYNC_TIMEOUT, melnevoSapSyncTimeout);
		StringBuilder mappings = new StringBuilder();
		prefixMappings.forEach((local, melnevo) -> mappings.append(local).append('\t').append(melnevo).append('\n'));
		preferences.put(PREFIX_MAPPINGS, mappings.toString());
		try {
			preferences.flush();
		} catch (BackingStoreException e) {
			LOGGER.error("Could not store the Melnevo settings of the project.", e);
		}
	}

	private void putOrRemove(String key, @Nullable String value) {
		if (value == null) {
			preferences.remove(key);
		} else {
			preferences.put(key, value);
		}
	}

	public boolean isMelnevoEnabled() {
		return melnevoEnabled;
	}

	public void setMelnevoEnabled(boolean melnevoEnabled) {
		this.melnevoEnabled = melnevoEnabled;
	}

	/** Returns the URL of the project's Melnevo server, or null if none is set. */
	public @Nullable String getMelnevoServer() {
		return melnevoServer;
	}

	public void setMelnevoServer(@Nullable String melnevoServer) {
		this.melnevoServer = melnevoServer;
	}

	public @Nullable String getMelnevoProject() {
		return melnevoProject;
	}

	public void setMelnevoProject(@Nullable String melnevoProject) {
		this.melnevoProject = melnevoProject;
	}

	public @Nullable String getOverrideBranch() {
		return overrideBranch;
	}

	public void setOverrideBranch(@Nullable String overrideBranch) {
		this.overrideBranch = overrideBranch;
	}

	/** Returns the seconds the SAP system update of the Melnevo projects is waited for. */
	public int getMelnevoSapSyncTimeout() {
		return melnevoSapSyncTimeout;
	}

	public void setMelnevoSapSyncTimeout(int melnevoSapSyncTimeout) {
		this.melnevoSapSyncTimeout = melnevoSapSyncTimeout;
	}

	/** Returns the prefix mappings (local prefix to Melnevo prefix); changes to the map are kept. */
	public Map<String, String> getPrefixMappings() {
		return prefixMappings;
	}
}
