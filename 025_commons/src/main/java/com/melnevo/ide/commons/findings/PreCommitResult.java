package com.melnevo.ide.commons.findings;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.melnevo.ide.commons.lang.ToStringHelpers;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.TrackedFinding;

/**
 * Result object that contains all the data necessary for the display of a pre-commit analysis result.
 * <p>
 * The result is either pending (i.e. the pre-commit analysis is still running on the server side and can be queried
 * later on with the given token) or already finished. If the finished result has no global errors and at least one
 * path with findings or without result-invalidating errors, the analysis is seen as successful (see
 * {@link #isSuccessful()}).
 */
public class PreCommitResult {

	/**
	 * This is null exactly when the analysis is finished. Only a pending result carries the server
	 * token.
	 */
	private final @Nullable
	String token;

	private final ImmutableSet<PreCommitErrorDetail> globalErrors;

	/*
	 * this can be different from the union of the file paths from #errorPaths and #findingPaths because the server
	 * may omit some paths from the general list, but still add a finding or an error for it. Therefore we need to store
	 * all paths again.
	 */
	private final ImmutableSet<String> allPaths;
	/**
	 * errorPaths and findingPaths can overlap: a path with findings and a result-invalidating
	 * error is in both.
	 */
	private final ImmutableSet<String> errorPaths;
	private final ImmutableSet<String> findingPaths;

	private final ImmutableMultimap<String, PreCommitErrorDetail> pathToErrors;
	private final ImmutableMultimap<String, TrackedFinding> pathToFindings;

	private PreCommitResult(@Nullable String token, ImmutableSet<PreCommitErrorDetail> globalErrors,
							ImmutableSet<String> allPaths, ImmutableSet<String> errorPaths,
							ImmutableSet<String> findingPaths, ImmutableMultimap<String, PreCommitErrorDetail> pathToErrors,
							ImmutableMultimap<String, TrackedFinding> pathToFindings) {
		this.token = token;
		this.globalErrors = globalErrors;
		this.allPaths = allPaths;
		this.errorPaths = errorPaths;
		this.findingPaths = findingPaths;
		this.pathToErrors = pathToErrors;
		this.pathToFindings = pathToFindings;
	}

	/**
	 * The ID of the pre-commit request at the Melnevo server, which can be used to query for the result of the
	 * analysis. This throws an exception if the analysis result has already been completed.
	 */
	public String getToken() {
		// A null token marks completion, so asking a finished result for its token throws
		// IllegalStateException.
		Preconditions.checkState(!isFinished(), "A finished result can not have a token.");
		return token;
	}

	/**
	 * True if the analysis has been finished on the Melnevo server ({@link #isPending()} is false), i.e. the result
	 * contains all data.
	 */
	public boolean isFinished() {
		return token == null;
	}

	/**
	 * True if the analysis is still running on the Melnevo server which can be queried later with {@link #getToken()}
	 * ({@link #isFinished()} is false), i.e. the result may not yet contain all analysis results and errors.
	 */
	public boolean isPending() {
		return token != null;
	}

	/**
	 * @return true if the analysis has finished, has no global errors and contains at least one path with findings or
	 * without result-invalidating errors.
	 */
	public boolean isSuccessful() {
		// A finished result without global errors is still unsuccessful when findingPaths is
		// empty. This happens, for example, when every reported path has a result-invalidating
		// error or no path was reported at all. Errors that do not invalidate results never block
		// success.
		return !hasGlobalErrors() && token == null && !findingPaths.isEmpty();
	}

	/**
	 * List of all paths that were included in this analysis, i.e. the paths can either contain local errors, findings
	 * or can just have been analyzed.
	 */
	public ImmutableCollection<String> getAllAnalyzedPaths() {
		return allPaths;
	}

	/**
	 * True if the result contains global errors.
	 * <p>
	 * If this is true, then {@link #getGlobalErrors()} contains all global errors that occurred.
	 */
	public boolean hasGlobalErrors() {
		return !globalErrors.isEmpty();
	}

	/**
	 * List of all global errors that occurred in the analysis and should be reported to the user.
	 */
	public ImmutableCollection<PreCommitErrorDetail> getGlobalErrors() {
		return globalErrors;
	}

	/**
	 * List of all paths that have local errors assigned to them which invalidate the results. These paths can also
	 * have findings, but as such errors make those findings unreliable, they should be marked with an error marker
	 * as well.
	 */
	public ImmutableCollection<String> getAnalyzedPathsWithErrors() {
		return errorPaths;
	}

	/**
	 * List of all local errors that have been reported for the given path.
	 */
	public ImmutableCollection<PreCommitErrorDetail> getErrors(String analyzedPath) {
		// An unknown path yields an empty collection, never null. The same holds for getFindings.
		return pathToErrors.get(analyzedPath);
	}

	/**
	 * List of all paths that have at least one finding assigned to them or were analyzed without a result-invalidating
	 * error.
	 */
	public ImmutableCollection<String> getAnalyzedPathsWithFindings() {
		return findingPaths;
	}

	/**
	 * List of all findings that have been reported for the given path.
	 */
	public ImmutableCollection<TrackedFinding> getFindings(String analyzedPath) {
		return pathToFindings.get(analyzedPath);
	}

	/**
	 * List of all findings that have been reported for any path.
	 */
	public ImmutableCollection<TrackedFinding> getAllFindings() {
		return pathToFindings.values();
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	/**
	 * Convenience method to get the output for {@link #getGlobalErrors()} in a single string.
	 */
	public String getSquashedGlobalErrors() {
		// Joins messages with line breaks and gives an empty string when there are no errors. A
		// message that itself contains line breaks cannot be told apart from several messages.
		return globalErrors.stream()
				.map(errorDetail -> errorDetail.message).collect(Collectors.joining("\n"));
	}

	/**
	 * Convenience method to get the output for {@link #getErrors(String)} in a single string.
	 */
	public String getSquashedErrors(String analyzedPath) {
		ImmutableCollection<PreCommitErrorDetail> errors = getErrors(analyzedPath);
		return errors.stream()
				.map(errorDetail -> errorDetail.message).collect(Collectors.joining("\n"));
	}

	/**
	 * Builder to create a {@link PreCommitResult}.
	 */
	public static class PreCommitResultBuilder {

		private final @Nullable
		String token;

		private final ImmutableSet.Builder<String> allPaths;
		private final ImmutableSet.Builder<PreCommitErrorDetail> globalErrors;
		private final ImmutableMultimap.Builder<String, TrackedFinding> pathToFindings;
		private final ImmutableMultimap.Builder<String, PreCommitErrorDetail> pathToErrors;

		private PreCommitResultBuilder(@Nullable String token) {
			this.token = token;
			allPaths = new ImmutableSet.Builder<>();
			globalErrors = new ImmutableSet.Builder<>();
			pathToFindings = new ImmutableMultimap.Builder<>();
			pathToErrors = new ImmutableMultimap.Builder<>();
		}

		/**
		 * Adds multiple errors to the result. Errors without an {@link
		 * PreCommitErrorDetail#getAffectedUniformPath()} are counted as global errors and errors with an
		 * affected uniform path will be added to the respective file/path.
		 * <p>
		 * If the given {@code errors} is {@code null}, it will be treated as if the collection is empty.
		 */
		public PreCommitResultBuilder addErrors(@Nullable Collection<PreCommitErrorDetail> errors) {
			// Each error is routed by whether it has an affected path, so this call never fails
			// the path checks of the specific adders.
			if (errors == null) {
				return this;
			}

			for (PreCommitErrorDetail error : errors) {
				if (error.getAffectedUniformPath() == null) {
					addGlobalError(error);
				} else {
					addLocalError(error);
				}
			}

			return this;
		}

		/**
		 * Adds a global error to the build result. The result will not have an
		 * affected uniform path associated with it. The corresponding
		 * {@link PreCommitErrorDetail} will be created from the given arguments
		 */
		public PreCommitResultBuilder addGlobalError(String type, String message, boolean invalidatesResults) {
			return addGlobalError(new PreCommitErrorDetail(type, message, null, invalidatesResults));
		}

		/**
		 * Adds a global error. The errors will not have an affected uniform path associated with it.
		 */
		public PreCommitResultBuilder addGlobalError(PreCommitErrorDetail errorDetail) {
			return addGlobalErrors(Collections.singleton(errorDetail));
		}

		/**
		 * Adds multiple global errors. The errors must not have an affected uniform path associated with them.
		 */
		public PreCommitResultBuilder addGlobalErrors(@Nullable Collection<PreCommitErrorDetail> errors) {
			if (errors == null) {
				return this;
			}

			// The whole batch is validated before anything is added, so a rejected call leaves the
			// builder unchanged.
			Preconditions.checkArgument(errors.stream().allMatch(error -> error.getAffectedUniformPath() == null),
					"Global errors can not have a affected uniform path.");
			globalErrors.addAll(errors);

			return this;
		}

		/**
		 * Adds an error for the given {@code affectedUniformPath} to the build result. The corresponding {@link
		 * PreCommitErrorDetail} will be created from the given arguments.
		 */
		public PreCommitResultBuilder addLocalError(String type, String message, String affectedUniformPath,
													boolean invalidatesResults) {
			return addLocalError(
					new PreCommitErrorDetail(type, message, affectedUniformPath, invalidatesResults));
		}

		/**
		 * Adds an error to the build result. The corresponding {@link PreCommitErrorDetail#getAffectedUniformPath()} must
		 * be non-{@code null}.
		 */
		public PreCommitResultBuilder addLocalError(PreCommitErrorDetail errorDetail) {
			return addLocalErrors(Collections.singleton(errorDetail));
		}

		/**
		 * Adds multiple errors to the build result. The corresponding {@link
		 * PreCommitErrorDetail#getAffectedUniformPath()} must always be non-{@code null}.
		 */
		public PreCommitResultBuilder addLocalErrors(@Nullable Collection<PreCommitErrorDetail> errors) {
			if (errors == null) {
				return this;
			}

			// Each error is checked in turn, so errors before the first one without a path are
			// already recorded when the exception is thrown.
			for (PreCommitErrorDetail error : errors) {
				Preconditions.checkNotNull(error.getAffectedUniformPath(),
						"Local errors need to have a affected uniform path.");
				pathToErrors.put(error.getAffectedUniformPath(), error);
			}

			return this;
		}

		/**
		 * Adds a finding to the result.
		 */
		public PreCommitResultBuilder addFinding(TrackedFinding finding) {
			return addFindings(Collections.singleton(finding));
		}

		/**
		 * Adds multiple findings to the result.
		 */
		public PreCommitResultBuilder addFindings(@Nullable Collection<TrackedFinding> findings) {
			if (findings == null) {
				return this;
			}

			for (TrackedFinding finding : findings) {
				// Findings are keyed by the location's raw uniform path string. They line up with
				// errors and general paths only when the server reports identical strings.
				pathToFindings.put(finding.getLocation().getUniformPath(), finding);
			}

			return this;
		}

		/**
		 * Adds multiple paths that were part of the pre-commit analysis
		 */
		public PreCommitResultBuilder addGeneralPaths(@Nullable Collection<String> paths) {
			if (paths == null) {
				return this;
			}

			allPaths.addAll(paths);

			return this;
		}

		/**
		 * Builds the result object from the current build result.
		 */
		public PreCommitResult build() {
			// Only result-invalidating errors make a path an error path. Example: general paths
			// {A, B}, a finding on C, an invalidating error on B and a non-invalidating error on D
			// give errorPaths {B}, findingPaths {C, A} and allPaths {A, B, C}. D is in no path
			// set, though getErrors("D") still returns its error.
			ImmutableMultimap<String, TrackedFinding> pathToFindings = this.pathToFindings.build();
			ImmutableMultimap<String, PreCommitErrorDetail> pathToErrors = this.pathToErrors.build();
			// A path counts as error if at least one error invalidates all findings
			ImmutableSet<String> errorPaths =
					pathToErrors.entries().stream()
							.filter(entry -> entry.getValue().invalidatesResults())
							.map(Map.Entry::getKey).collect(ImmutableSet.toImmutableSet());
			// paths with findings plus all general paths without a result-invalidating error
			ImmutableSet<String> findingsPaths =
					new ImmutableSet.Builder<String>().addAll(pathToFindings.keySet())
							.addAll(Sets.filter(allPaths.build(), path -> !errorPaths.contains(path)))
							.build();

			// This runs after the filter above took its snapshot of allPaths, so paths added here
			// never feed findingsPaths.
			allPaths.addAll(errorPaths).addAll(findingsPaths);

			// The builders stay usable, so a later build after more additions starts again from
			// all accumulated data. Earlier results are immutable and unaffected.
			return new PreCommitResult(token, globalErrors.build(), allPaths.build(), errorPaths,
					findingsPaths, pathToErrors, pathToFindings);
		}

	}

	/**
	 * Static representation of an error that occurred during a pre-commit analysis.
	 */
	public static class PreCommitErrorDetail {

		/** Error type for legacy pre-commit errors. */
		public static final String LEGACY_ERROR_TYPE = "LEGACY_PRE_COMMIT_ERRORS";

		/** Error type for a server that can not be reached. */
		public static final String SERVER_NOT_REACHABLE = "SERVER_NOT_REACHABLE";

		/** Error type for a server that does not support the pre-commit API. */
		public static final String PRE_COMMIT_API_NOT_SUPPORTED = "PRE_COMMIT_NOT_SUPPORTED";

		private final String type;
		private final String message;
		private final @Nullable
		String affectedUniformPath;
		/**
		 * Decides whether the affected path ends up in the error paths when the result is built.
		 */
		private final boolean resultsInvalid;

		/**
		 * Creates a new error detail for an error of the given {@code type} with the given {@code message}. The {@code
		 * affectedUniformPath} contains the uniform path of the resource for which the error occurred.
		 */
		public PreCommitErrorDetail(String type, String message, @Nullable String affectedUniformPath,
									boolean resultsInvalid) {
			this.type = type;
			this.message = message;
			this.affectedUniformPath = affectedUniformPath;
			this.resultsInvalid = resultsInvalid;
		}

		/**
		 * The type of the error.
		 */
		public String getType() {
			return type;
		}

		/**
		 * The human-oriented message of the error that should be shown to the user.
		 */
		public String getMessage() {
			return message;
		}

		/**
		 * The uniform path that this error refers to or {@code null} if this error is a global error.
		 */
		public @Nullable
		String getAffectedUniformPath() {
			return affectedUniformPath;
		}

		/**
		 * Whether the error invalidates the results of this analysis.
		 */
		public boolean invalidatesResults() {
			return resultsInvalid;
		}
	}

	/**
	 * Create a builder for a pending pre-commit result, which can later on be refreshed from the server on demand.
	 */
	public static PreCommitResult.PreCommitResultBuilder pending(@Nullable String token) {
		// pending(null) behaves exactly like finished(), because only the token's nullness
		// separates the two.
		return new PreCommitResult.PreCommitResultBuilder(token);
	}

	/**
	 * Create a builder for a finished pre-commit result, which does not need to be refreshed from the server ever again.
	 */
	public static PreCommitResult.PreCommitResultBuilder finished() {
		return new PreCommitResult.PreCommitResultBuilder(null);
	}

}
