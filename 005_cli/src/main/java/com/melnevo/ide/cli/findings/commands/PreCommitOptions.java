/*
 * Holds the parsed options of a pre-commit command: a file encoding, positional paths converted to
 * resource references, and an exclusive group of change detection flags. picocli injects the spec
 * before calling the setters, and fills the group only when one of its flags appears.
 * getChangeDetectionBehavior turns the group into an enum value and falls back to AUTO when no
 * flag was given.
 */
package com.melnevo.ide.cli.findings.commands;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.melnevo.ide.cli.options.OptionUtils;
import com.melnevo.ide.commons.model.ResourceReference;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

import picocli.CommandLine;

/** Options for the {@code pre-commit} command. */
public class PreCommitOptions {

	public enum EChangeDetectionBehavior {
		NO_CHANGE_DETECTION,
		ONLY_UNCOMMITTED_CHANGES,
		AUTO
	}

	@CommandLine.Spec
	private CommandLine.Model.CommandSpec spec;

	private @Nullable Charset fileEncoding;

	private ImmutableList<ResourceReference> paths = ImmutableList.of();

	/**
	 * exclusive = true makes picocli reject both flags given together. The field stays null when
	 * neither flag is given.
	 */
	@CommandLine.ArgGroup(exclusive = true,
			heading = "Change Detection Options:\n")
	private ChangeDetectionOptions explicitChangeDetectionOptions;

	@CommandLine.Option(names = "--file-encoding",
			paramLabel = "ENCODING",
			description = "The encoding of your files.")
	public void setFileEncoding(Charset fileEncoding) {
		// The field is null only when the option is absent, so the getter's empty Optional means
		// the encoding was not given.
		this.fileEncoding = Objects.requireNonNull(fileEncoding);
	}

	public Optional<Charset> getFileEncoding() {
		return Optional.ofNullable(fileEncoding);
	}

	@CommandLine.Parameters(index = "0", arity = "1..*", paramLabel = "PATHS",
			description = "One or more files and directories to upload for pre-commit analysis.")
	public void setPaths(List<Path> paths) {
		this.paths = paths.stream()
				.map(path -> OptionUtils.asResourceReference(path, spec))
				.collect(ImmutableList.toImmutableList());
	}

	/** Returns the paths given on the command line for analysis. */
	public ImmutableList<ResourceReference> getPaths() throws CommandLine.ParameterException {
		return paths;
	}

	private static class ChangeDetectionOptions {

		private boolean noChangeDetection;

		private boolean onlyUncommittedChanges;

		@CommandLine.Option(names = "--no-change-detection",
				description = "Do not try to automatically detect changes, as determined by a VCS, and always upload " +
						"all given files and directories.")
		public void setNoChangeDetection(boolean noChangeDetection) {
			// checkArgument throws IllegalArgumentException for false, so the group only records a
			// flag that is set to true.
			Preconditions.checkArgument(noChangeDetection);
			this.noChangeDetection = true;
		}

		@CommandLine.Option(names = "--only-uncommitted-changes",
				description = "Automatically detect uncommitted changes, as determined by the VCS, and upload them " +
						"for pre-commit analysis.")
		public void setOnlyUncommittedChanges(boolean onlyUncommittedChanges) {
			Preconditions.checkArgument(onlyUncommittedChanges);
			this.onlyUncommittedChanges = true;
		}

	}

	public EChangeDetectionBehavior getChangeDetectionBehavior() {
		// A null group means neither flag was given, which selects AUTO.
		if (explicitChangeDetectionOptions == null) {
			return EChangeDetectionBehavior.AUTO;
		}

		if (explicitChangeDetectionOptions.noChangeDetection) {
			return EChangeDetectionBehavior.NO_CHANGE_DETECTION;
		}

		if (explicitChangeDetectionOptions.onlyUncommittedChanges) {
			return EChangeDetectionBehavior.ONLY_UNCOMMITTED_CHANGES;
		}

		// Reached if the group object exists but neither flag was recorded in it.
		throw new IllegalStateException("No change detection behavior set");
	}

}
