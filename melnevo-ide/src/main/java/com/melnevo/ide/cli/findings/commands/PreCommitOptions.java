/*
 * Gathers the settings for a pre-commit analysis run: how changes are detected, the file encoding,
 * whether only pre-commit findings are shown, and which paths are uploaded. Picocli fills these
 * through the annotated setters. The getters then turn absent values into defaults, such as AUTO
 * change detection, an empty encoding or the current working directory.
 */
package com.melnevo.ide.cli.findings.commands;

import static com.google.common.base.Preconditions.checkArgument;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.cli.findings.runners.EChangeDetectionBehavior;
import com.melnevo.ide.cli.options.OptionUtils;
import com.melnevo.ide.commons.model.ResourceReference;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

import picocli.CommandLine.ArgGroup;
import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParameterException;
import picocli.CommandLine.Parameters;
import picocli.CommandLine.Spec;

/**
 * Options influencing pre-commit analysis.
 * <p>
 * Can be mixed in to commands via {@link picocli.CommandLine.Mixin} for easy reuse.
 */
public class PreCommitOptions {

	@Spec
	private CommandSpec spec;

	/**
	 * Stays null when neither option in the group was given. Picocli arg groups are exclusive by
	 * default, so at most one of the two flags can be set.
	 */
	@ArgGroup
	private ChangeDetectionOptions explicitChangeDetectionOptions;

	/** Possible change detection options. */
	private static class ChangeDetectionOptions {
		@Option(names = { "--upload-all-files",
				"--no-change-detection" }, description = "Do not try to automatically detect changes, as determined by a VCS, and always upload all given files and directories.")
		public void setNoChangeDetection(boolean noChangeDetection) {
			// Only a true value is accepted, because a false one makes checkArgument throw
			// IllegalArgumentException. A true field therefore means the flag was actually given.
			checkArgument(noChangeDetection);
			this.noChangeDetection = noChangeDetection;
		}

		private boolean noChangeDetection;

		@Option(names = { "--upload-uncommitted-files",
				"--only-uncommitted-changes" }, description = "Automatically detect uncommitted changes, as determined by the VCS, and upload them for pre-commit analysis.")
		public void setOnlyUncommittedChanges(boolean onlyUncommittedChanges) {
			// The same rule applies here: only true is accepted.
			checkArgument(onlyUncommittedChanges);
			this.onlyUncommittedChanges = onlyUncommittedChanges;
		}

		private boolean onlyUncommittedChanges;
	}

	/** Returns which change detection behavior to use. */
	public EChangeDetectionBehavior getChangeDetectionBehavior() {
		// A missing group object means no explicit flag was given, which maps to AUTO. Otherwise
		// the first flag found true decides the result. For example, --upload-uncommitted-files
		// leaves noChangeDetection false and yields ONLY_UNCOMMITTED_CHANGES.
		if (explicitChangeDetectionOptions == null) {
			return EChangeDetectionBehavior.AUTO;
		} else if (explicitChangeDetectionOptions.noChangeDetection) {
			return EChangeDetectionBehavior.NO_CHANGE_DETECTION;
		} else if (explicitChangeDetectionOptions.onlyUncommittedChanges) {
			return EChangeDetectionBehavior.ONLY_UNCOMMITTED_CHANGES;
		} else {
			// This is reached only if the group exists with both flags false.
			throw new IllegalStateException("No change detection behavior set");
		}
	}

	private @Nullable Charset fileEncoding;

	@Option(names = "--file-encoding", paramLabel = "ENCODING", description = "The encoding of your files.")
	public void setFileEncoding(Charset fileEncoding) {
		// Picocli converts the argument to a Charset before calling this setter. The field
		// therefore stays null only when the option is absent.
		this.fileEncoding = Objects.requireNonNull(fileEncoding);
	}

	/**
	 * Returns the encoding of {@link #getPaths() the given files}, if one was given.
	 */
	public Optional<Charset> getFileEncoding() {
		return Optional.ofNullable(fileEncoding);
	}

	private boolean onlyPreCommitFindings = false;

	/**
	 * Returns whether only pre-commit findings, i.e., those existing on the current pre-commit branch should be shown
	 * instead of all findings (default).
	 */
	public boolean isOnlyPreCommitFindings() {
		return onlyPreCommitFindings;
	}

	@Option(names = { "--only-pre-commit-findings",
			"--only-precommit-findings" }, description = "Only show findings that were introduced on the current pre-commit branch, i.e., which are not yet on a proper VCS branch analyzed by Melnevo.")
	public void setOnlyPreCommitFindings(boolean onlyPreCommitFindings) {
		this.onlyPreCommitFindings = onlyPreCommitFindings;
	}

	private ImmutableList<ResourceReference> paths = ImmutableList.of();

	@Parameters(index = "0", arity = "0..*", paramLabel = "PATHS", description = "One or more files and directories to upload for pre-commit analysis. The default is the current working directory.")
	public void setPaths(List<Path> paths) {
		// Files and directories may be mixed here, and each path is converted to a resource
		// reference as it is parsed.
		this.paths = paths.stream()
				.map(path -> OptionUtils.asResourceReference(path, spec))
				.collect(ImmutableList.toImmutableList());
	}

	/** The paths to upload for pre-commit analysis. */
	public ImmutableList<ResourceReference> getPaths() throws ParameterException {
		if (paths.isEmpty()) {
			// The working-directory fallback is stored in the field, so it is resolved only once.
			paths = ImmutableList.of(OptionUtils.getCurrentWorkingDirectory(spec));
		}
		return paths;
	}

}
