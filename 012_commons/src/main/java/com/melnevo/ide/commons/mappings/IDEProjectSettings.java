package com.melnevo.ide.commons.mappings;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.model.PrefixMapping;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.ResourceReferenceUtils;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.uniformpath.RelativeUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Contains all project level settings used to map the IDE workspace to a Melnevo project.
 * <p>
 * This class is of the 1.0 format of the Melnevo mapping, which used XML settings and a single server and project for
 * an IDE project.
 */
public class IDEProjectSettings implements ILegacyResourceMapping {

	private static final Logger LOGGER = LogManager.getLogger(IDEProjectSettings.class);
	private boolean melnevoEnabled = false;

	/**
	 * Name of the melnevo server entry. Deprecated.
	 */
	@Deprecated
	private @Nullable String melnevoServer;

	private @Nullable URI url;

	private @Nullable String melnevoProject;

	/**
	 * Two indexes over the same PrefixMapping objects, keyed by local prefix and by Melnevo
	 * prefix; setMappings and addMapping write both.
	 */
	private final Map<String, PrefixMapping> melnevoToLocalMap = new HashMap<>();
	private final Map<String, PrefixMapping> localToMelnevoMap = new HashMap<>();

	@Override
	public boolean isMelnevoEnabled() {
		return melnevoEnabled;
	}

	/** Sets whether Melnevo is enabled for this workspace. */
	public void setMelnevoEnabled(boolean enabled) {
		melnevoEnabled = enabled;
	}
	
	/** Returns the configured server name to use. */
	@Override
	public String getMelnevoServer() {
		// An empty name counts as unset, so "" and null both give null; isEmpty and isConfigured
		// rely on this.
		return Strings.emptyToNull(melnevoServer);
	}
	
	/** Sets the configured server to use. */
	public void setMelnevoServer(String melnevoServer) {
		this.melnevoServer = melnevoServer;
	}

	/** Returns the configured Melnevo project name. */
	@Override
	public String getMelnevoProject() {
		return Strings.emptyToNull(melnevoProject);
	}

	/** Returns the server url used for this mapping config. */
	public URI getMelnevoUrl() {
		return this.url;
	}

	/** Sets the configured Melnevo project name. */
	public void setMelnevoProject(String melnevoProject) {
		this.melnevoProject = melnevoProject;
	}

	/** Returns true when the current workspace contains mappings from local paths to Melnevo file paths. */
	public boolean hasMappings() {
		// Only the local-prefix index is checked.
		return !localToMelnevoMap.isEmpty();
	}

	/** Returns all available path mappings. The list is sorted alphabetically by local path names. */
	public ImmutableList<PrefixMapping> getMappings() {
		// Returns a sorted copy, so later changes to these settings do not show in it.
		return ImmutableList.sortedCopyOf(Comparator.comparing(PrefixMapping::getLocalPrefix),
				localToMelnevoMap.values());
	}

	/**
	 * Sets the path mappings
	 *
	 * @param mappings the list of mappings
	 */
	public void setMappings(Collection<PrefixMapping> mappings) {
		// Replaces all mappings. If several mappings share a local prefix, the last one wins.
		localToMelnevoMap.clear();
		melnevoToLocalMap.clear();
		for (PrefixMapping mapping : mappings) {
			localToMelnevoMap.put(mapping.getLocalPrefix(), mapping);
			melnevoToLocalMap.put(mapping.getMelnevoPrefix(), mapping);
		}
	}

	/** Adds the given mapping to the list of known mappings. Warns if the mapping already exists. */
	public void addMapping(PrefixMapping mapping) {
		PrefixMapping existingMapping = localToMelnevoMap.get(mapping.getLocalPrefix());
		// Only an equal mapping is skipped; a different mapping with the same local prefix
		// replaces the stored one.
		if (existingMapping != null && existingMapping.equals(mapping)) {
			LOGGER.warn("Mapping already exists: {}", mapping);
			return;
		}
		localToMelnevoMap.put(mapping.getLocalPrefix(), mapping);
		melnevoToLocalMap.put(mapping.getMelnevoPrefix(), mapping);
	}

	/**
	 * Returns the mapped path for mapping the given path, or null if there is no such mapping. If there are multiple
	 * mappings, the one with the most specific mapping is selected. For example, if file <code>/some/path</code> is
	 * requested and the mappings contain <code>/some => /other</code> and also <code>/some/path => /other/path</code>,
	 * then <code>/other/path</code> is returned. If the exact file was not found cascade all mappings up to the
	 * 'universal mapping' or until the file is found.
	 */
	public PrefixMapping findMelnevoPrefixMapping(String relativePath) {
		return findMapping(localToMelnevoMap, relativePath);
	}

	/**
	 * Tries the exact path first, then drops one trailing segment per pass down to the empty path,
	 * e.g. a/b/C.java, then a/b, a, and finally "". Returns null if none of these is a key.
	 */
	private static PrefixMapping findMapping(Map<String, PrefixMapping> mapping, String relativePath) {
		// An empty map returns null without any lookup.
		if (mapping.isEmpty()) {
			return null;
		}
		if (mapping.containsKey(relativePath)) {
			return mapping.get(relativePath);
		}
		String path = relativePath;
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
	 * Whether the settings are different from the default value.
	 */
	public boolean isEmpty() {
		// True when no project, server or mapping is set; melnevoEnabled and the url are not
		// considered.
		return getMelnevoProject() == null && getMelnevoServer() == null && !hasMappings();
	}

	/**
	 * Whether this configuration has both a server and a project name. This does not test whether the server and
	 * project actually exist!
	 */
	public static boolean isConfigured(IDEProjectSettings settings) {
		// Accepts null settings. Empty server or project names count as not configured.
		return settings != null && settings.getMelnevoServer() != null && settings.getMelnevoProject() != null;
	}

	/**
	 * Load mappings from XML
	 */
	public static List<PrefixMapping> loadMappingsFromXml(String xml) throws IOException {
		// Null XML gives an empty, immutable list.
		if (xml == null) {
			return Collections.emptyList();
		}
		return PrefixMapping.deserialize(xml);
	}

	@Override
	public ResourceMappingResult map(URI serverUrl, ResourceReference projectRoot,
			RelativeUniformPath projectRelativePath) {
		// Checks the raw field, so an empty project name passes here.
		Preconditions.checkArgument(this.melnevoProject != null);
		PrefixMapping applicableMapping = findMelnevoPrefixMapping(projectRelativePath.toString());

		if (applicableMapping == null) {
			return ResourceMappingResult.failure(MappingProblem.noMappingFound(projectRoot));
		}

		// Both the local folder and the remote root come from the matched prefixes, not from the
		// file path itself.
		ResourceReference mappingRoot = ResourceReferenceUtils.resolveFolder(projectRoot,
				UniformPathCompatibilityUtil.convertRelative(applicableMapping.getLocalPrefix()));
		UniformPath mappingRootPath = UniformPathCompatibilityUtil.convert(applicableMapping.getMelnevoPrefix());
		return ResourceMappingResult.success(serverUrl, this.melnevoProject, null, mappingRoot, mappingRootPath);
	}

}
