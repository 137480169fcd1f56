package com.melnevo.ide.cli.findings.commands;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.collect.ImmutableList.toImmutableList;
import static com.melnevo.ide.cli.options.OptionUtils.asResourceReference;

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

public class PreCommitSubcommandOptions {

	@Spec
	private CommandSpec spec;

	/**
	 * Picocli makes this group exclusive by default and instantiates it only when one of its
	 * options is given, so the field stays null when neither flag appears.
	 */
	@ArgGroup
	private ChangeDetectionOptions explicitChangeDetectionOptions;

	/**
	 * Inner class containing exclusive options from which the user can select only one.
	 */
	private static class ChangeDetectionOptions {

		private boolean uploadAllFiles;
		private boolean uploadUncommittedFiles;

		/**
		 * Rejecting false keeps the group from existing with both flags unset, which would make
		 * getChangeDetectionBehavior throw IllegalStateException.
		 */
		@Option(names = { "--upload-all-files",
				"--no-change-detection" }, description = "Do not try to automatically detect changes, as determined by a VCS, and always upload all given files and directories.")
		public void setUploadAllFiles(boolean uploadAllFiles) {
			// only an enabled flag is accepted
			checkArgument(uploadAllFiles);
			this.uploadAllFiles = uploadAllFiles;
		}

		@Option(names = { "--upload-uncommitted-files",
				"--only-uncommitted-changes" }, description = "Automatically detect uncommitted changes, as determined by the VCS, and upload them for pre-commit analysis.")
		public void setUploadUncommittedFiles(boolean uploadUncommittedFiles) {
			// only an enabled flag is accepted
			checkArgument(uploadUncommittedFiles);
			this.uploadUncommittedFiles = uploadUncommittedFiles;
		}
	}

	/**
	 * Determine the change detection behavior depending on the specified args.
	 */
	public EChangeDetectionBehavior getChangeDetectionBehavior() {
		// Null means neither flag was given on the command line.
		if (explicitChangeDetectionOptions == null) {
			return EChangeDetectionBehavior.AUTO;
		} else if (explicitChangeDetectionOptions.uploadAllFiles) {
			return EChangeDetectionBehavior.NO_CHANGE_DETECTION;
		} else if (explicitChangeDetectionOptions.uploadUncommittedFiles) {
			return EChangeDetectionBehavior.ONLY_UNCOMMITTED_CHANGES;
		} else {
			// Reachable only if the group exists with both flags false, which the setters' checks
			// prevent.
			throw new IllegalStateException("No change detection behavior set");
		}
	}

	/** See {@link #isOnlyPreCommitFindings()}. */
	private boolean onlyPreCommitFindings = false;

	/**
	 * The file encoding of all uploaded files.
	 *
	 * @see #getFileEncoding()
	 */
	private @Nullable Charset fileEncoding;

	@Option(names = "--file-encoding", paramLabel = "ENCODING", description = "The encoding of your files.")
	public void setFileEncoding(Charset fileEncoding) {
		// Picocli converts the name to a Charset; a null here fails with NullPointerException.
		this.fileEncoding = Objects.requireNonNull(fileEncoding);
	}

	/**
	 * Get the encoding of all uploaded files (optional).
	 */
	public Optional<Charset> getFileEncoding() {
		return Optional.ofNullable(fileEncoding);
	}

	@Option(names = { "--only-pre-commit-findings",
			"--only-precommit-findings" }, description = "Only show findings that were introduced on the current pre-commit branch, i.e., which are not yet on a proper VCS branch analyzed by Melnevo.")
	public void setOnlyPreCommitFindings(boolean onlyPreCommitFindings) {
		this.onlyPreCommitFindings = onlyPreCommitFindings;
	}

	/**
	 * If this is true, only findings that were introduced on the current pre-commit branch are shown.
	 */
	public boolean isOnlyPreCommitFindings() {
		return onlyPreCommitFindings;
	}

	/**
	 * The paths to upload for pre-commit analysis.
	 *
	 * @see #getPaths()
	 */
	private ImmutableList<ResourceReference> paths = ImmutableList.of();

	@Parameters(index = "0", arity = "0..*", paramLabel = "PATHS", description = "One or more files and directories to upload for pre-commit analysis. Defaults to the current working directory.")
	public void setPaths(List<Path> paths) {
		// Each path is resolved against the injected spec, so spec must already be set when
		// picocli calls this setter.
		this.paths = paths.stream().map(path -> asResourceReference(path, spec))
				.collect(toImmutableList());
	}

	/**
	 * The paths to upload for pre-commit analysis. By default, this is the current working directory.
	 */
	public ImmutableList<ResourceReference> getPaths() throws ParameterException {
		// An empty list means no PATHS were given. The default is stored back into the field, so
		// later calls return the same list without recomputing it. Looking up the directory may
		// throw ParameterException.
		if (paths.isEmpty()) {
			// By default, use the current working directory
			paths = ImmutableList.of(OptionUtils.getCurrentWorkingDirectory(spec));
		}
		return paths;
	}
}
