package com.melnevo.ide.commons.mappings;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.model.PrefixMapping;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.ResourceReferenceUtils;
import com.melnevo.ide.commons.plugin.services.MelnevoPersistenceException;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.uniformpath.RelativeUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Model for IDE project specific settings.
 */
public class IDEProjectSettings {

	private static final Logger LOGGER = LogManager.getLogger(IDEProjectSettings.class);

	/**
	 * Indicates whether the Melnevo mappings should be checked.
	 */
	private boolean melnevoEnabled = false;

	/**
	 * The URL of the Melnevo server to use.
	 */
	private @Nullable String melnevoServer;

	/**
	 * The Melnevo project ID to use.
	 */
	private @Nullable String melnevoProject;

	/** Map of Melnevo-to-local path mappings to be applied. */
	private final Map<String, PrefixMapping> melnevoToLocalMap = new HashMap<>();

	/** Map of local-to-Melnevo path mappings to be applied. */
	private final Map<String, PrefixMapping> localToMelnevoMap = new HashMap<>();

	/** Creates empty Melnevo settings */
	public IDEProjectSettings() {
	}

	/**
	 * Gets whether the Melnevo mappings should be checked.
	 */
	public boolean isMelnevoEnabled() {
		return melnevoEnabled;
	}

	/**
	 * Sets whether the Melnevo mappings should be checked.
	 */
	public void setMelnevoEnabled(boolean enabled) {
		this.melnevoEnabled = enabled;
	}

	/***
	 * Returns the base URL of the Melnevo server to connect to.
	 *
	 * @return the base URL of the Melnevo server to connect to
	 */
	public Optional<String> getMelnevoServer() {
		// An empty string counts as unset, so isConfigured and isEmpty treat "" the same as null.
		return Optional.ofNullable(Strings.emptyToNull(melnevoServer));
	}

	/**
	 * Sets the base URL of the Melnevo server to connect to.
	 */
	public void setMelnevoServer(String melnevoServer) {
		this.melnevoServer = melnevoServer;
	}

	/***
	 * Returns the ID of the Melnevo project used for the analysis.
	 *
	 * @return the ID of the Melnevo project used for the analysis
	 */
	public Optional<String> getMelnevoProject() {
		return Optional.ofNullable(Strings.emptyToNull(melnevoProject));
	}

	/**
	 * Sets the ID of the Melnevo project used for the analysis.
	 */
	public void setMelnevoProject(String melnevoProject) {
		this.melnevoProject = melnevoProject;
	}

	/**
	 * Returns whether there are existing mappings.
	 */
	public boolean hasMappings() {
		return !localToMelnevoMap.isEmpty();
	}

	/**
	 * Returns all prefix mappings.
	 */
	public UnmodifiableList<PrefixMapping> getMappings() {
		// HashMap order is unstable, so the result is sorted by local prefix to give callers a
		// deterministic order.
		return new UnmodifiableList<>(CollectionUtils.sort(localToMelnevoMap.values(),
				Comparator.comparing(PrefixMapping::getLocalPrefix)));
	}

	/** Sets the given mappings. */
	public void setMappings(Collection<PrefixMapping> mappings) {
		// Both maps are rebuilt together. If the input repeats a local or Melnevo prefix, the
		// later mapping wins for that key.
		localToMelnevoMap.clear();
		melnevoToLocalMap.clear();
		for (PrefixMapping mapping : mappings) {
			localToMelnevoMap.put(mapping.getLocalPrefix(), mapping);
			melnevoToLocalMap.put(mapping.getMelnevoPrefix(), mapping);
		}
	}

	/**
	 * Adds a new mapping.
	 */
	public void addMapping(PrefixMapping mapping) {
		PrefixMapping existingMapping = localToMelnevoMap.get(mapping.getLocalPrefix());
		// Only an identical mapping is skipped. A different mapping with the same local prefix
		// replaces the earlier one in the local-to-Melnevo map.
		if (existingMapping != null && existingMapping.equals(mapping)) {
			LOGGER.warn("Mapping already exists: {}", mapping);
			return;
		}
		localToMelnevoMap.put(mapping.getLocalPrefix(), mapping);
		melnevoToLocalMap.put(mapping.getMelnevoPrefix(), mapping);
	}

	/**
	 * Determines the mapping for the given uniform path.
	 *
	 * @return The mapping that should be applied on the path, null if none
	 */
	public PrefixMapping findMelnevoPrefixMapping(String projectRelativePath) {
		return findMapping(localToMelnevoMap, projectRelativePath);
	}

	/**
	 * Longest-prefix match: the whole path is tried first, then one trailing segment is dropped at
	 * a time until the path is empty. With keys "a" and "a/b", the path "a/b/c" yields the "a/b"
	 * mapping. Returns null when nothing matches.
	 */
	private static PrefixMapping findMapping(Map<String, PrefixMapping> mapping, String path) {
		if (mapping.isEmpty()) {
			return null;
		}

		if (mapping.containsKey(path)) {
			return mapping.get(path);
		}

		do {
			path = UniformPathUtils.removeLastSegments(path, 1);
			if (mapping.containsKey(path)) {
				return mapping.get(path);
			}
		} while (!path.isEmpty());

		return null;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	/**
	 * Returns whether the settings are empty.
	 */
	public boolean isEmpty() {
		// Melnevo enabled flag is not considered
		return !this.getMelnevoProject().isPresent() && !this.getMelnevoServer().isPresent()
				&& !this.hasMappings();
	}

	/**
	 * Checks whether the given settings contain all relevant information to perform
	 * a mapping
	 */
	public static boolean isConfigured(IDEProjectSettings settings) {
		// Both server and project must be non-empty. The enabled flag is not checked here.
		return settings != null && settings.getMelnevoServer().isPresent() && settings.getMelnevoProject()
				.isPresent();
	}

	/**
	 * Loads the mappings from the given string.
	 *
	 * @return The loaded mappings
	 */
	public static List<PrefixMapping> loadMappingsFromXml(String mappingProperty)
			throws MelnevoPersistenceException {
		// A null property yields an empty list instead of an error. Parse failures surface as
		// MelnevoPersistenceException.
		List<PrefixMapping> result = CollectionUtils.emptyList();
		if (mappingProperty != null) {
			try {
				result = PrefixMapping.deserialize(mappingProperty);
			} catch (IOException e) {
				throw new MelnevoPersistenceException("Could not load mappings. Store could be malformed", e);
			}
		}
		return result;
	}

	/**
	 * Checks whether the given IDE project contains existing prefix mappings and
	 * perform them if existing.
	 *
	 * @return the result of the mapping
	 */
	public ResourceMappingResult map(URI serverUrl, ResourceReference projectRoot,
									 RelativeUniformPath projectRelativePath) {
		// Throws IllegalArgumentException when no project was ever set.
		Preconditions.checkArgument(melnevoProject != null);
		PrefixMapping applicableMapping = findMelnevoPrefixMapping(projectRelativePath.toString());
		if (applicableMapping == null) {
			return ResourceMappingResult.failure(MappingProblem.noMappingFound(projectRoot));
		}

		// The local prefix is resolved as a folder below the project root. The Melnevo prefix
		// becomes the matching remote root path, and the two form the pair that later translates
		// paths both ways.
		ResourceReference mappingRoot = ResourceReferenceUtils.resolveFolder(projectRoot,
				UniformPathCompatibilityUtil.convertRelative(applicableMapping.getLocalPrefix()));
		UniformPath mappingRootPath = UniformPathCompatibilityUtil.convert(applicableMapping.getMelnevoPrefix());

		return ResourceMappingResult.success(serverUrl, melnevoProject, mappingRoot, mappingRootPath);
	}

}
