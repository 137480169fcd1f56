package com.melnevo.ide.config;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.melnevo.ide.config.path.CodePath;

import java.net.URI;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

/** Represents the configuration in the <code>.melnevo.toml</code> file. */
public final class MelnevoConfig {

	private final URI serverUrl;

	private final String projectId;

	private final @Nullable String projectBranchOverride;

	private final CodePath projectPath;

	private final Path localBasePath;

	/**
	 * Creates a new configuration given the relevant properties.
	 *
	 * <b>Note:</b> The server URL and the local base path must be absolute.
	 */
	public MelnevoConfig(
			URI serverUrl,
			String projectId,
			@Nullable String projectBranchOverride,
			CodePath projectPath,
			Path localBasePath
	) {
		// A null serverUrl or localBasePath fails here with a NullPointerException from
		// isAbsolute(), before the requireNonNull calls below are reached.
		Preconditions.checkArgument(serverUrl.isAbsolute(), "Server URL must be absolute: %s", serverUrl);
		Preconditions.checkArgument(localBasePath.isAbsolute(), "Local base path must be absolute: %s", localBasePath);
		this.serverUrl = Objects.requireNonNull(serverUrl).normalize();
		this.projectId = Objects.requireNonNull(projectId);
		// May stay null; getProjectBranchOverride turns it into an empty Optional.
		this.projectBranchOverride = projectBranchOverride;
		this.projectPath = Objects.requireNonNull(projectPath);
		this.localBasePath = Objects.requireNonNull(localBasePath);
	}

	/** Gets the <code>server.url</code> property. */
	public URI getServerUrl() {
		return serverUrl;
	}

	/** Gets the <code>project.id</code> property. */
	public String getProjectId() {
		return projectId;
	}

	/** Gets the <code>project.branch</code> property. */
	public Optional<String> getProjectBranchOverride() {
		return Optional.ofNullable(projectBranchOverride);
	}

	/** Gets the path in Melnevo that corresponds to the {@link #localBasePath}. */
	public CodePath getProjectPath() {
		return projectPath;
	}

	/**
	 * Gets the local directory that corresponds to the {@link #projectPath}, i.e. the directory of the
	 * .melnevo.toml file that defined the project path.
	 */
	public Path getLocalBasePath() {
		return localBasePath;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (other == null || getClass() != other.getClass())
			return false;
		MelnevoConfig that = (MelnevoConfig) other;
		// All five fields take part, so two configs that differ only in the branch override are
		// unequal.
		return Objects.equals(serverUrl, that.serverUrl) &&
			Objects.equals(projectId, that.projectId) &&
			Objects.equals(projectBranchOverride, that.projectBranchOverride) &&
			Objects.equals(projectPath, that.projectPath) &&
			Objects.equals(localBasePath, that.localBasePath);
	}

	@Override
	public int hashCode() {
		return Objects.hash(serverUrl, projectId, projectBranchOverride, projectPath, localBasePath);
	}

	@Override
	public String toString() {
		// omitNullValues only drops projectBranchOverride, because the constructor rejects null in
		// every other field.
		return MoreObjects
			.toStringHelper(this)
			.omitNullValues()
			.add("serverUrl", serverUrl)
			.add("projectId", projectId)
			.add("projectBranchOverride", projectBranchOverride)
			.add("projectPath", projectPath)
			.add("localBasePath", localBasePath)
			.toString();
	}
}
