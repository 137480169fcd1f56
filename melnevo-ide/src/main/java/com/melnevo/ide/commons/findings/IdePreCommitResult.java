package com.melnevo.ide.commons.findings;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;
import com.melnevo.ide.config.path.CodePath;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The result of a pre-commit analysis on the Melnevo server, keyed by the {@link CodePath}s of the uploaded files.
 * The result is either pending ({@link #getToken()} can be used to poll again) or finished ({@link #isFinished()}).
 */
public final class IdePreCommitResult {

	/** The token to poll with, or {@code null} if the result is finished. */
	private final @Nullable String token;

	/** Errors that concern no particular path. */
	private final ImmutableSet<PreCommitErrorDetail> globalErrors;

	/** All paths the result speaks about. */
	private final ImmutableSet<CodePath> allPaths;

	/** Paths with at least one error that invalidates their results. */
	private final ImmutableSet<CodePath> errorPaths;

	/** Paths that have findings or were analyzed without an invalidating error. */
	private final ImmutableSet<CodePath> findingPaths;

	/** The errors per path. */
	private final ImmutableMultimap<CodePath, PreCommitErrorDetail> pathToErrors;

	/** The findings per path. */
	private final ImmutableMultimap<CodePath, IdeTrackedFinding> pathToFindings;

	private IdePreCommitResult(@Nullable String token, ImmutableSet<PreCommitErrorDetail> globalErrors,
			ImmutableSet<CodePath> allPaths, ImmutableSet<CodePath> errorPaths, ImmutableSet<CodePath> findingPaths,
			ImmutableMultimap<CodePath, PreCommitErrorDetail> pathToErrors,
			ImmutableMultimap<CodePath, IdeTrackedFinding> pathToFindings) {
		this.token = token;
		this.globalErrors = globalErrors;
		this.allPaths = allPaths;
		this.errorPaths = errorPaths;
		this.findingPaths = findingPaths;
		this.pathToErrors = pathToErrors;
		this.pathToFindings = pathToFindings;
	}

	/** Creates a builder for a pending result with the given token; a {@code null} token gives a finished result. */
	public static PreCommitResultBuilder pending(@Nullable String token) {
		return new PreCommitResultBuilder(token);
	}

	/** Creates a builder for a finished result. */
	public static PreCommitResultBuilder finished() {
		return new PreCommitResultBuilder(null);
	}

	/**
	 * Returns the token to poll for the finished result.
	 *
	 * @throws IllegalStateException if the result is finished
	 */
	public String getToken() {
		Preconditions.checkState(token != null, "A finished result has no token.");
		return token;
	}

	/** Returns whether the pre-commit analysis is finished. */
	public boolean isFinished() {
		return token == null;
	}

	/** Returns whether there are global errors that invalidate the results. */
	public boolean hasGlobalErrors() {
		return globalErrors.stream().anyMatch(PreCommitErrorDetail::invalidatesResults);
	}

	/** Returns the errors that concern no particular path. */
	public ImmutableCollection<PreCommitErrorDetail> getGlobalErrorDetails() {
		return globalErrors;
	}

	/** Returns all paths the result speaks about. */
	public ImmutableCollection<CodePath> getAllAnalyzedPaths() {
		return allPaths;
	}

	/** Returns the paths with at least one error that invalidates their results. */
	public ImmutableCollection<CodePath> getAnalyzedPathsWithErrors() {
		return errorPaths;
	}

	/** Returns the paths that have findings or were analyzed without an invalidating error. */
	public ImmutableCollection<CodePath> getAnalyzedPathsWithFindings() {
		return findingPaths;
	}

	/** Returns the errors of the given path; empty if there are none. */
	public ImmutableCollection<PreCommitErrorDetail> getErrors(CodePath analyzedPath) {
		return pathToErrors.get(analyzedPath);
	}

	/** Returns the findings of the given path; empty if there are none. */
	public ImmutableCollection<IdeTrackedFinding> getFindings(CodePath analyzedPath) {
		return pathToFindings.get(analyzedPath);
	}

	/** Returns the messages of all global errors, one per line. */
	public String getSquashedGlobalErrors() {
		return globalErrors.stream().map(PreCommitErrorDetail::getMessage).collect(Collectors.joining("\n"));
	}

	/** Returns the messages of all errors of the given path, one per line. */
	public String getSquashedErrors(CodePath analyzedPath) {
		return getErrors(analyzedPath).stream().map(PreCommitErrorDetail::getMessage)
				.collect(Collectors.joining("\n"));
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	/**
	 * An error reported for a pre-commit analysis, either global (without affected path) or concerning one uploaded
	 * path.
	 */
	public static final class PreCommitErrorDetail {

		/** The type of the error, as named by the server. */
		private final String type;

		/** The error message. */
		private final String message;

		/** The path the error concerns, or {@code null} for a global error. */
		private final @Nullable CodePath affectedCodePath;

		/** Whether the error invalidates the results. */
		private final boolean resultsInvalid;

		/** Creates an error; a {@code null} path makes it a global error. */
		public PreCommitErrorDetail(String type, String message, @Nullable CodePath affectedCodePath,
				boolean resultsInvalid) {
			this.type = Objects.requireNonNull(type);
			this.message = Objects.requireNonNull(message);
			this.affectedCodePath = affectedCodePath;
			this.resultsInvalid = resultsInvalid;
		}

		/** Returns the type of the error. */
		public String getType() {
			return type;
		}

		/** Returns the error message. */
		public String getMessage() {
			return message;
		}

		/** Returns the path the error concerns, or {@code null} for a global error. */
		public @Nullable CodePath getAffectedCodePath() {
			return affectedCodePath;
		}

		/** Returns whether the error invalidates the results. */
		public boolean invalidatesResults() {
			return resultsInvalid;
		}

		@Override
		public boolean equals(@Nullable Object other) {
			if (this == other) {
				return true;
			}
			if (!(other instanceof PreCommitErrorDetail that)) {
				return false;
			}
			return type.equals(that.type) && message.equals(that.message)
					&& Objects.equals(affectedCodePath, that.affectedCodePath) && resultsInvalid == that.resultsInvalid;
		}

		@Override
		public int hashCode() {
			return Objects.hash(type, message, affectedCodePath, resultsInvalid);
		}

		@Override
		public String toString() {
			return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
		}
	}

	/** Builds an {@link IdePreCommitResult} step by step. */
	public static final class PreCommitResultBuilder {

		private final @Nullable String token;
		private final ImmutableSet.Builder<CodePath> allPaths = ImmutableSet.builder();
		private final ImmutableSet.Builder<PreCommitErrorDetail> globalErrors = ImmutableSet.builder();
		private final ImmutableMultimap.Builder<CodePath, PreCommitErrorDetail> pathToErrors =
				ImmutableMultimap.builder();
		private final ImmutableMultimap.Builder<CodePath, IdeTrackedFinding> pathToFindings =
				ImmutableMultimap.builder();

		private PreCommitResultBuilder(@Nullable String token) {
			this.token = token;
		}

		/** Adds errors, each as global or local error depending on whether it has an affected path. */
		public PreCommitResultBuilder addErrors(@Nullable Collection<PreCommitErrorDetail> errors) {
			if (errors == null) {
				return this;
			}
			for (PreCommitErrorDetail error : errors) {
				CodePath affectedCodePath = error.getAffectedCodePath();
				if (affectedCodePath == null) {
					globalErrors.add(error);
				} else {
					pathToErrors.put(affectedCodePath, error);
				}
			}
			return this;
		}

		/** Adds a global error. */
		public PreCommitResultBuilder addGlobalError(String type, String message, boolean resultsInvalid) {
			globalErrors.add(new PreCommitErrorDetail(type, message, null, resultsInvalid));
			return this;
		}

		/** Adds global errors, which must not have an affected path. */
		public PreCommitResultBuilder addGlobalErrors(@Nullable Collection<PreCommitErrorDetail> errors) {
			if (errors == null) {
				return this;
			}
			Preconditions.checkArgument(errors.stream().allMatch(error -> error.getAffectedCodePath() == null),
					"Global errors must not have an affected path.");
			globalErrors.addAll(errors);
			return this;
		}

		/** Adds local errors, which must have an affected path. */
		public PreCommitResultBuilder addLocalErrors(@Nullable Collection<PreCommitErrorDetail> errors) {
			if (errors == null) {
				return this;
			}
			for (PreCommitErrorDetail error : errors) {
				CodePath affectedCodePath = error.getAffectedCodePath();
				Preconditions.checkArgument(affectedCodePath != null, "Local errors must have an affected path.");
				pathToErrors.put(affectedCodePath, error);
			}
			return this;
		}

		/** Adds findings, keyed by their code path. */
		public PreCommitResultBuilder addFindings(@Nullable Collection<IdeTrackedFinding> findings) {
			if (findings == null) {
				return this;
			}
			for (IdeTrackedFinding finding : findings) {
				pathToFindings.put(finding.codePath, finding);
			}
			return this;
		}

		/** Adds paths the result speaks about, typically all uploaded paths. */
		public PreCommitResultBuilder addGeneralPaths(@Nullable Collection<CodePath> paths) {
			if (paths == null) {
				return this;
			}
			allPaths.addAll(paths);
			return this;
		}

		/** Builds the result. */
		public IdePreCommitResult build() {
			ImmutableMultimap<CodePath, PreCommitErrorDetail> errors = pathToErrors.build();
			ImmutableMultimap<CodePath, IdeTrackedFinding> findings = pathToFindings.build();
			ImmutableSet<CodePath> generalPaths = allPaths.build();

			// Only errors that invalidate the results make a path an error path.
			ImmutableSet<CodePath> errorPaths = errors.entries().stream()
					.filter(entry -> entry.getValue().invalidatesResults()).map(Map.Entry::getKey)
					.collect(ImmutableSet.toImmutableSet());
			// Paths with findings, plus the general paths without an invalidating error.
			ImmutableSet<CodePath> findingPaths = ImmutableSet.<CodePath>builder().addAll(findings.keySet())
					.addAll(Sets.difference(generalPaths, errorPaths)).build();
			ImmutableSet<CodePath> everyPath = ImmutableSet.<CodePath>builder().addAll(generalPaths)
					.addAll(errorPaths).addAll(findingPaths).build();

			return new IdePreCommitResult(token, globalErrors.build(), everyPath, errorPaths, findingPaths, errors,
					findings);
		}
	}
}
