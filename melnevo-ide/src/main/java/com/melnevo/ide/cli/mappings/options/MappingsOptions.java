package com.melnevo.ide.cli.mappings.options;

import java.net.URI;

import org.apache.logging.log4j.util.Strings;
import org.checkerframework.checker.nullness.qual.Nullable;

import picocli.CommandLine;

/** Options that allow overriding from which Melnevo project resource/line mappings are retrieved. */
public class MappingsOptions {

	public static final String OVERRIDE_SERVER_URL_OPTION = "--override-server-url";
	public static final String OVERRIDE_PROJECT_ID_OPTION = "--override-project-id";
	public static final String OVERRIDE_PROJECT_BRANCH_OPTION = "--override-project-branch";

	private @Nullable URI serverUrl;
	private @Nullable String projectId;
	private @Nullable String branch;

	@CommandLine.Option(names = OVERRIDE_SERVER_URL_OPTION, paramLabel = "URL", description = "The URL of the Melnevo server to use, overriding the one given in the '.melnevo.toml'.")
	public void setServerUrl(URI serverUrl) {
		if (!serverUrl.isAbsolute()) {
			throw new CommandLine.TypeConversionException("Melnevo server URL must be absolute: <%s>".formatted(serverUrl));
		}
		// Credentials belong in the --server option, not in the override URL.
		if (serverUrl.getUserInfo() != null) {
			throw new CommandLine.TypeConversionException("Melnevo server URL must not include 'username:accesskey' credentials (use '%s' instead): <%s>".formatted("--server", serverUrl));
		}
		this.serverUrl = serverUrl.normalize();
	}

	/** Returns the URL of the Melnevo server to use, overriding the one given in the {@code .melnevo.toml}. */
	public @Nullable URI getServerUrl() {
		return serverUrl;
	}

	@CommandLine.Option(names = OVERRIDE_PROJECT_ID_OPTION, paramLabel = "PROJECT_ID", description = "The ID of the Melnevo project to use, overriding the one given in the '.melnevo.toml'.")
	public void setProjectId(String projectId) {
		// Blank values are rejected, so a non-null project ID is never blank. Null means there is
		// no override.
		if (Strings.isBlank(projectId)) {
			throw new CommandLine.TypeConversionException("Project ID must not be empty");
		}
		this.projectId = projectId;
	}

	/** Returns the ID of the Melnevo project to use, overriding the one given in the {@code .melnevo.toml}. */
	public @Nullable String getProjectId() {
		return projectId;
	}

	/**
	 * -b and --branch are aliases of the override option and set the same field.
	 */
	@CommandLine.Option(names = {
		OVERRIDE_PROJECT_BRANCH_OPTION, "-b", "--branch"
	}, paramLabel = "BRANCH", description = "The branch to use, overriding any provided in the '.melnevo.toml' or by the VCS.")
	public void setBranch(String branch) {
		if (Strings.isBlank(branch)) {
			throw new CommandLine.TypeConversionException("Branch name must not be empty");
		}
		this.branch = branch;
	}

	/** Returns the branch to use, overriding any provided in the {@code .melnevo.toml} or by the VCS. */
	public @Nullable String getBranch() {
		return branch;
	}

}
