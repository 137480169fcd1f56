/*
 * Accumulates properties from parsed TOML files given to merge one by one and turns them into a
 * MelnevoConfig in build. Each property keeps the first value any merged file supplies, so files
 * merged earlier win and callers must merge the nearest file first. The project path and local
 * base path are always set together, from the same file. build returns empty when nothing was
 * merged, and otherwise reports missing required properties against the last merged file.
 */
package com.melnevo.ide.config;

import com.google.common.base.Preconditions;
import com.melnevo.ide.config.path.CodePath;
import com.melnevo.ide.config.toml.MelnevoTomlV1;

import java.net.URI;
import java.nio.file.Path;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

/** {@link MelnevoConfig} builder. */
class MelnevoConfigBuilder {

	/** The recent TOML file that was parsed. */
	private Path recentTomlConfigurationFile;

	private @Nullable URI serverUrl;

	private @Nullable String projectId;

	private @Nullable String projectBranch;

	private @Nullable CodePath projectPath;

	private @Nullable Path localBasePath;

	private boolean anyMergesPerformed;

	/** Merges the given parsed TOML file into this builder's config. Properties already set are kept. */
	MelnevoConfigBuilder merge(Path directory, MelnevoTomlV1 melnevoToml, Path melnevoTomlFile) {
		anyMergesPerformed = true;
		recentTomlConfigurationFile = melnevoTomlFile;
		MelnevoTomlV1.Server server = melnevoToml.getServer();
		MelnevoTomlV1.Project project = melnevoToml.getProject();
		if (serverUrl == null && server.getUrl().isPresent()) {
			this.serverUrl = server.getUrl().get();
		}
		if (projectId == null && project.getId().isPresent()) {
			projectId = project.getId().get();
		}
		if (projectBranch == null && project.getBranch().isPresent()) {
			projectBranch = project.getBranch().get();
		}
		// Example: an inner file with only project.id, followed by an outer file with project.path
		// /a, gives the root path from the inner directory, because the check below already filled
		// projectPath before the outer merge.
		if (projectPath == null && project.getPath().isPresent()) {
			projectPath = project.getPath().get();
			localBasePath = directory;
		}
		// A file that sets project.id but no path defaults the path to the root code path, with
		// that file's directory as the base.
		if (projectPath == null && project.getId().isPresent()) {
			projectPath = CodePath.of();
			localBasePath = directory;
		}
		return this;
	}

	/** Creates a {@link MelnevoConfig} instance from the merged configurations. */
	Optional<MelnevoConfig> build() throws InvalidConfigException {
		// No file was found, so there is no config rather than an invalid one.
		if (!anyMergesPerformed) {
			return Optional.empty();
		}
		try {
			Preconditions.checkState(serverUrl != null, "server.url is missing");
			Preconditions.checkState(projectId != null, "project.id is missing");
			Preconditions.checkState(projectPath != null, "project.path is missing");
			Preconditions.checkState(localBasePath != null, "Local base path is missing");
		} catch (IllegalStateException e) {
			throw new InvalidConfigException(
				recentTomlConfigurationFile,
				"Not all required properties have been set: " + e.getMessage(),
				e
			);
		}
		// The constructor can still throw IllegalArgumentException if serverUrl or localBasePath
		// is not absolute.
		MelnevoConfig melnevoConfig = new MelnevoConfig(
			serverUrl, projectId, projectBranch, projectPath, localBasePath
		);
		return Optional.of(melnevoConfig);
	}

}
