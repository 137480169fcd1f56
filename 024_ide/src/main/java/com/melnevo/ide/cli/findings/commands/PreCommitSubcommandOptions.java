/*
 * Holds the pre-commit options: an exclusive group choosing how changes are detected, an optional
 * file encoding, a flag limiting output to findings introduced on the pre-commit branch, and the
 * paths to upload. Getters turn absent values into AUTO change detection, an empty Optional, or
 * the current working directory.
 */
package com.melnevo.ide.cli.findings.commands;

import com.google.common.base.Preconditions;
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

import picocli.CommandLine;

/**
 * Options for the {@link PreCommitSubcommand}
 */
public class PreCommitSubcommandOptions {

	@CommandLine.Spec
	private CommandLine.Model.CommandSpec spec;

	/**
	 * Picocli leaves this field null unless one of the group's options appears on the command
	 * line. Argument groups are exclusive by default, so at most one of the two flags is accepted.
	 */
	@CommandLine.ArgGroup
	private ChangeDetectionOptions explicitChangeDetectionOptions;

	/**
	 * A subgroup so that we can use {@code --no-change-detection} and {@code --only-uncommitted-changes}
	 * exclusively.
	 */
	private static class ChangeDetectionOptions {
		private boolean uploadAllFiles;
		private boolean onlyUncommittedChanges;

		/**
		 * Adds the option to disable change detection.
		 */
		@CommandLine.Option(names = {"--upload-all-files", "--no-change-detection"},
				description = "Do not try to automatically detect changes, as determined by a VCS, "
						+ "and always upload all given files and directories.")
		public ChangeDetectionOptions uploadAllFiles(boolean uploadAllFiles) {
			// Only true is accepted and false throws IllegalArgumentException, so whenever the
			// group is filled exactly one of its two fields is true.
			Preconditions.checkArgument(uploadAllFiles);
			this.uploadAllFiles = uploadAllFiles;
			return this;
		}

		/**
		 * Adds the option to only upload uncommitted changes.
		 */
		@CommandLine.Option(names = {"--upload-uncommitted-files", "--only-uncommitted-changes"},
				description = "Automatically detect uncommitted changes, as determined by the VCS, and upload them for pre-commit analysis.")
		public ChangeDetectionOptions uploadUncommittedFiles(boolean uploadUncommittedFiles) {
			// Same rule as the other flag: only true is accepted.
			Preconditions.checkArgument(uploadUncommittedFiles);
			this.onlyUncommittedChanges = uploadUncommittedFiles;
			return this;
		}
	}

	/**
	 * @see ChangeDetectionOptions#uploadAllFiles(boolean)
	 */
	public EChangeDetectionBehavior getChangeDetectionBehavior() {
		// No group means neither flag was given, so change detection is AUTO. With
		// --upload-all-files the result is NO_CHANGE_DETECTION, and with
		// --only-uncommitted-changes it is ONLY_UNCOMMITTED_CHANGES.
		if (this.explicitChangeDetectionOptions == null) {
			return EChangeDetectionBehavior.AUTO;
		} else if (this.explicitChangeDetectionOptions.uploadAllFiles) {
			return EChangeDetectionBehavior.NO_CHANGE_DETECTION;
		} else if (this.explicitChangeDetectionOptions.onlyUncommittedChanges) {
			return EChangeDetectionBehavior.ONLY_UNCOMMITTED_CHANGES;
		}
		// Reached only if the group exists with both fields false, which the true-only setters
		// rule out when picocli fills the group.
		throw new IllegalStateException("No change detection behavior set");
	}

	private @Nullable Charset fileEncoding;
	private boolean onlyPreCommitFindings = false;
	private ImmutableList<ResourceReference> paths = ImmutableList.of();

	/**
	 * @see #fileEncoding()
	 */
	@CommandLine.Option(names = "--file-encoding", paramLabel = "ENCODING", description = "The encoding of your files.")
	public PreCommitSubcommandOptions fileEncoding(Charset fileEncoding) {
		// Null is rejected so that an unset encoding is represented only by the field's initial
		// null, which the getter turns into an empty Optional.
		this.fileEncoding = Objects.requireNonNull(fileEncoding);
		return this;
	}

	public Optional<Charset> fileEncoding() {
		return Optional.ofNullable(this.fileEncoding);
	}

	/**
	 * Adds the option for whether to only show findings introduced on the current branch.
	 */
	@CommandLine.Option(names = {"--only-pre-commit-findings", "--only-precommit-findings"},
			description = "Only show findings that were introduced on the current pre-commit branch, i.e., which are not yet on a proper VCS branch analyzed by Melnevo.")
	public PreCommitSubcommandOptions onlyPreCommitFindings(boolean onlyPreCommitFindings) {
		this.onlyPreCommitFindings = onlyPreCommitFindings;
		return this;
	}

	public boolean onlyPreCommitFindings() {
		return this.onlyPreCommitFindings;
	}

	/** Adds the path argument. */
	@CommandLine.Parameters(index = "0", arity = "0..*", paramLabel = "PATHS",
			description = "One or more files and directories to upload for pre-commit analysis. Defaults to the current working directory.")
	public PreCommitSubcommandOptions paths(List<Path> paths) {
		// Unlike fetch-findings, files and directories may be mixed here; each path is converted
		// to a resource reference against the command spec.
		this.paths = paths.stream()
				.map(path -> OptionUtils.asResourceReference(path, this.spec))
				.collect(ImmutableList.toImmutableList());
		return this;
	}

	/**
	 * @see #paths(List)
	 */
	public ImmutableList<ResourceReference> paths() throws CommandLine.ParameterException {
		// An empty path list is replaced by the current working directory on the first call and
		// stored, so later calls return that same list.
		if (this.paths.isEmpty()) {
			this.paths = ImmutableList.of(OptionUtils.getCurrentWorkingDirectory(this.spec));
		}
		return this.paths;
	}
}
